package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tells which atoms and bonds of a molecule lie on a ring. Call {@link #classify(Molecule)}
 * first.
 */
public class BondClassifier extends RingClassifier {

    /**
     * @return true if the two atoms, given by index, are bonded and their bond lies on a ring
     */
    public boolean isRingBond(int atomIndex1, int atomIndex2) {
        // molecule and ringBonds are set by classify. Without that call this method has nothing to
        // read.
        MolAtom a1 = molecule.getAtom(atomIndex1);
        MolBond b = a1.getBondTo(molecule.getAtom(atomIndex2));
        if (b == null) {
            return false;
        }
        // A bond outside the classified molecule (index below zero) counts as not on a ring.
        int i = molecule.indexOf(b);
        return i >= 0 && ringBonds[i];
    }

    /** @return the number of bonds of the molecule that lie on a ring */
    public static int getRingBondCount(Molecule mol) {
        // A new classifier runs on every call, so the count reflects the molecule as it is now.
        BondClassifier c = new BondClassifier();
        c.classify(mol);
        int n = 0;
        for (boolean r : c.ringBonds) {
            if (r) {
                n++;
            }
        }
        return n;
    }

    /** @return true if the molecule has a ring */
    public static boolean hasRing(Molecule mol) {
        return getRingBondCount(mol) > 0;
    }
}
