package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Tetrahedral parity helpers for wedge cleaning and drawing. Parities are those of
 * {@link MoleculeGraph#getParity(int)}: 0 none, 1 odd, 2 even, 3 either (wavy bond). A local
 * parity is taken with the ligands in the order of the atom's bond list, a global one with the
 * ligands in atom index order.
 */
public class Parity {

    /** Wedge bits of the bond flags; both set is a wavy bond. */
    private static final int STEREO_MASK = 0x30;

    private MoleculeGraph molecule;

    /** Sets the molecule whose atoms {@link #getParity(MolAtom)} is asked about. */
    public void setMolecule(MoleculeGraph mol) {
        molecule = mol;
    }

    /** @return the parity of the atom in the molecule set by {@link #setMolecule} */
    public int getParity(MolAtom atom) {
        return molecule.getParity(molecule.indexOf(atom));
    }

    /**
     * Returns the parity of a tetrahedral center given by its current wedges.
     * @param m the molecule
     * @param atom the center
     * @param ringCount ring memberships by atom index, as the wedge cleaner keeps them; the
     *        parity does not depend on it
     * @param local true for the parity by ligand (bond list) order, false for atom index order
     * @return the parity: 0, 1, 2 or 3
     */
    public static int localParityTH(MoleculeGraph m, MolAtom atom, int[] ringCount, boolean local) {
        int i = m.indexOf(atom);
        return local ? m.getLocalParity(i) : m.getParity(i);
    }

    /**
     * Checks whether the centers {@code cluster[0..i]} all have their wanted local parity, a
     * parity of 3 (either) counting as 0 on both sides.
     * @param i index into the cluster of the last center to check
     * @param cluster atom indices of the stereo centers, in processing order
     * @param parity the wanted local parity of each atom, by atom index
     * @param m the molecule
     */
    public static boolean parityCheck(int i, int[] cluster, int[] parity, MoleculeGraph m) {
        for (int k = 0; k <= i; k++) {
            int atom = cluster[k];
            // A wavy (3) parity on either side is read as none, so it matches only 0 or 3.
            int wanted = parity[atom] == 3 ? 0 : parity[atom];
            int actual = m.getLocalParity(atom);
            if (wanted != (actual == 3 ? 0 : actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells which atoms may be tetrahedral stereo centers by constitution: three or four ligands
     * (counting at most one implicit hydrogen) on single bonds, except a terminal double-bonded
     * ligand of P, S or Se, an sp3 carbon or a lone pair bearing heteroatom with three ligands,
     * and no two ligands alike (equal graph invariants).
     * @return a flag for each atom index
     */
    public static boolean[] chiralAtoms(MoleculeGraph m) {
        int n = m.getAtomCount();
        int[] grinv = new int[n];
        m.getGrinv(grinv);
        boolean[] result = new boolean[n];
        for (int i = 0; i < n; i++) {
            result[i] = isCandidate(m, m.getAtom(i), grinv);
        }
        return result;
    }

    private static boolean isCandidate(MoleculeGraph m, MolAtom a, int[] grinv) {
        // A negative implicit hydrogen count is taken as none.
        int h = Math.max(0, a.getImplicitHcount());
        int ligands = a.getBondCount();
        int total = ligands + h;
        // Two implicit hydrogens would be two alike ligands. Fewer than three explicit ligands, or
        // more than four in all, rule the atom out.
        if (h > 1 || ligands < 3 || total > 4) {
            return false;
        }
        int z = a.getAtno();
        // Three-coordinate neutral carbon without a radical, and three-coordinate neutral
        // nitrogen, are excluded; charged or radical ones may still qualify.
        if (total == 3 && (z == 6 && a.getCharge() == 0 && a.getRadicalCount() == 0 || z == 7 && a.getCharge() == 0)) {
            return false;
        }
        for (int k = 0; k < ligands; k++) {
            MolBond b = a.getBond(k);
            MolAtom o = b.getOtherAtom(a);
            int t = b.getType();
            // Only single bonds count, except a double bond from P (15), S (16) or Se (34) to a
            // ligand with no other bond.
            if (t != 1 && !(t == 2 && (z == 15 || z == 16 || z == 34) && o.getBondCount() == 1)) {
                return false;
            }
            int gk = grinv[m.indexOf(o)];
            // Every pair of explicit ligands is compared by graph invariant; the implicit hydrogen
            // takes no part.
            for (int l = k + 1; l < ligands; l++) {
                if (gk == grinv[m.indexOf(a.getBond(l).getOtherAtom(a))]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns the wavy bonds of an atom of unknown parity so that they start at the atom, which
     * marks the atom itself as the center of unknown configuration.
     * @return true if a bond was changed
     */
    public static boolean setWigglyBondOnChiralCenter(MolAtom atom) {
        boolean modified = false;
        for (int k = 0; k < atom.getBondCount(); k++) {
            MolBond b = atom.getBond(k);
            // Both wedge bits set marks a wavy bond. Swapping puts the atom first, and bonds
            // already starting at it are left as they are.
            if ((b.getFlags() & STEREO_MASK) == STEREO_MASK && b.getAtom1() != atom) {
                b.swap();
                modified = true;
            }
        }
        return modified;
    }
}
