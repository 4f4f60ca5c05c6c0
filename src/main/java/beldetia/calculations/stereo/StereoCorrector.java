package beldetia.calculations.stereo;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Removes stereo marks that no longer mean anything, for example after an action changed the
 * structure: wedges that do not start at a possible stereo center, and enhanced stereo labels of
 * atoms that are no stereo centers.
 */
public final class StereoCorrector {

    private StereoCorrector() {
    }

    /**
     * Clears the wedge (up, down, either) of every bond whose wedged end (its first atom) is no
     * possible tetrahedral stereo center.
     *
     * @return whether a wedge was removed
     */
    public static boolean removeInvalidWedges(Molecule mol) {
        boolean changed = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            // Only bonds with a wedge mark are checked.
            if ((bond.getFlags() & StereoConstants.STEREO1_MASK) == 0) {
                continue;
            }
            // An atom not found in the molecule gives a negative index and counts as no stereo
            // center.
            int center = mol.indexOf(bond.getAtom1());
            // A parity type of 0 means the atom cannot be a tetrahedral stereo center.
            if (center < 0 || mol.getParityType(center) == 0) {
                bond.setFlags(0, StereoConstants.STEREO1_MASK);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears the enhanced stereo group (ABS, AND, OR) of every atom that is no possible
     * tetrahedral stereo center.
     *
     * @return whether a label was removed
     */
    public static boolean removeInvalidEnhancedStereo(Molecule mol) {
        boolean changed = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getStereoGroupType() != 0 && mol.getParityType(i) == 0) {
                // Type and number are cleared together, so no group number is left on an
                // unlabelled atom.
                atom.setStereoGroupType(0);
                atom.setStereoGroupNumber(0);
                changed = true;
            }
        }
        return changed;
    }
}
