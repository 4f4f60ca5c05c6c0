package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * Helpers for comparing conformers of one molecule.
 */
public final class ConformerEquivalenceUtils {

    /**
     * The class cannot be instantiated; it only holds static helpers.
     */
    private ConformerEquivalenceUtils() {
    }

    /** The atom coordinates as rows of x, y, z, in atom order. */
    public static double[][] getMolCoordinates(Molecule m) {
        return MolGeom.getCoordniates(m);
    }
}
