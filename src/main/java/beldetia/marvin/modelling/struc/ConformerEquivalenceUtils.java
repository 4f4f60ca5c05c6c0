package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helpers for comparing conformers of one molecule.
 */
public final class ConformerEquivalenceUtils {

    private ConformerEquivalenceUtils() {
    }

    /** The atom coordinates as rows of x, y, z, in atom order. */
    public static double[][] getMolCoordinates(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }
}
