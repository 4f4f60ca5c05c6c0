package beldetia.marvin.sketch.util.validation;

import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MolAtom;

/**
 * Rules of bond drawing in the editor.
 */
public class BondDrawing {

    /**
     * Whether a bond may be drawn from the atom: not from a multicenter atom, nor from an
     * abbreviated group without a free attachment point.
     */
    public static boolean isAllowedFrom(MolAtom atom) {
        // Delegates, so this rule and isBranchable always agree.
        return MoleculeRelatedUtilities.isBranchable(atom);
    }
}
