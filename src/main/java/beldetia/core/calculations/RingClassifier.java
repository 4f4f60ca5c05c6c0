package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tells which atoms of a molecule lie on a ring. Call {@link #classify(Molecule)} first; the
 * result refers to the molecule as it was then.
 */
public class RingClassifier {

    /** The classified molecule. */
    protected Molecule molecule;
    /** Ring membership of each bond, by bond index. */
    protected boolean[] ringBonds;
    /** Ring membership of each atom, by atom index. */
    protected boolean[] ringAtoms;

    /** Finds the ring atoms (and ring bonds) of the molecule. */
    public void classify(Molecule mol) {
        molecule = mol;
        int n = mol.getAtomCount();
        int nb = mol.getBondCount();
        int[] a1 = new int[nb];
        int[] a2 = new int[nb];
        for (int i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            // A bond end outside the molecule gives index -1. findRingBonds never marks such a
            // bond, so -1 is never used as an index below.
            a1[i] = mol.indexOf(b.getAtom1());
            a2[i] = mol.indexOf(b.getAtom2());
        }
        ringBonds = SSSRCalculator.findRingBonds(n, a1, a2);
        ringAtoms = new boolean[n];
        for (int i = 0; i < nb; i++) {
            if (ringBonds[i]) {
                ringAtoms[a1[i]] = true;
                ringAtoms[a2[i]] = true;
            }
        }
    }

    /** @return true if the atom of the given index lies on a ring */
    public boolean isRingAtom(int atomIndex) {
        // Only valid after classify; before that the array is null.
        return ringAtoms[atomIndex];
    }
}
