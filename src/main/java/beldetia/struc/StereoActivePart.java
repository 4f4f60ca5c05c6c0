package beldetia.struc;

import java.util.Arrays;

/**
 * One stereo active atom and its ligands, all given by atom index in the molecule the descriptor
 * was calculated for. In a CIP-labelled descriptor the ligands are in decreasing CIP priority.
 */
public class StereoActivePart {

    private final int stereoActiveAtom;
    private final int[] ligands;

    /**
     * @param stereoActiveAtom index of the stereo active atom
     * @param ligands indexes of its ligands
     */
    public StereoActivePart(int stereoActiveAtom, int[] ligands) {
        this.stereoActiveAtom = stereoActiveAtom;
        // Copied on the way in and on the way out, so a stored part cannot change and its hash
        // stays valid in hash sets and maps. A null array throws NullPointerException.
        this.ligands = ligands.clone();
    }

    /** Returns the index of the stereo active atom. */
    public int getStereoActiveAtom() {
        return stereoActiveAtom;
    }

    /** Returns a copy of the ligand indexes. */
    public int[] getLigands() {
        return ligands.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StereoActivePart)) {
            return false;
        }
        StereoActivePart other = (StereoActivePart) o;
        // Equality depends on order: the same ligands in another order make a different part,
        // since the order carries the priority.
        return stereoActiveAtom == other.stereoActiveAtom && Arrays.equals(ligands, other.ligands);
    }

    @Override
    public int hashCode() {
        return 31 * stereoActiveAtom + Arrays.hashCode(ligands);
    }

    @Override
    public String toString() {
        // For example "5[1, 2, 7, 9]".
        return stereoActiveAtom + Arrays.toString(ligands);
    }
}
