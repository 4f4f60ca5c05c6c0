package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Change strategy to change Link Node atoms outer atoms
 */
public class LinkNodeRepetitionStrategy extends DefaultAtomChangeStrategy {

    private LinkNodeMinMaxStrategy minMaxStrategy;

    /**
     * Change strategy to change Link Node atoms outer atoms
     *
     * @param minMaxStrategy the change strategy of the outer atom minmax repetition values
     */
    public LinkNodeRepetitionStrategy(LinkNodeMinMaxStrategy minMaxStrategy) {
        this.minMaxStrategy = minMaxStrategy;
    }

    @Override
    public boolean applyAction(MolAtom atom, int value, EditorContext context, MoleculeGraph molGraph) {
        // Skips the per-atom handling of the default strategy and calls specificAction once, since
        // a null atom means the whole selection describes one link node.
        return specificAction(atom, value, context);
    }

    /** {@inheritDoc} */
    @Override
    public boolean specificAction(MolAtom atom, int value, EditorContext context) {
        MoleculeGraph umol = context.getContainedMolecule().getGraphUnion();
        int[] outers = {-1,-1};
        boolean defaultOuters = true;
        MolAtom linkAtom = null;
        // With no atom given, the selection must hold the central link atom and its outer atoms;
        // their ligand indexes replace the default outers.
        if (atom == null) {
            MoleculeGraph selection = context.getSelection().getMainMoleculeGraph();
            linkAtom = LinkNodeHelper.getCentralAtom(selection);
            if (linkAtom != null) {
                outers = getOuters(linkAtom, selection);
            }
            defaultOuters = false;
        } else {
            linkAtom = atom;
        }
        boolean changed = false;
        if (linkAtom != null) {
            // A given atom with at least two bonds gets default outers; otherwise the outers stay
            // at -1 and must pass the validity check below.
            if (defaultOuters && linkAtom.getBondCount() >= 2) {
                umol.setLinkNodeDefaultOuters(linkAtom);
                changed = true;
            } else {
                if (!umol.isValidLinkNode(umol.indexOf(linkAtom), outers[0], outers[1])) {
                    // Thrown before any outer atom is changed, so an invalid configuration leaves
                    // the atom untouched.
                    throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
                }
                if (linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                    linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                    changed = true;
                }
                if (linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                    linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                    changed = true;
                }
            }
            // Repetition limits are applied even when the outer atoms did not change.
            changed |= minMaxStrategy.performLimitSetting(linkAtom, value);
        }
        return changed;
    }

    /**
     * Gets the outer atom indexes of the Link Node atom in a molecule graph
     *
     * @param linkAtom the Link Node atom
     * @param selectionMol the molecule graph containing the Link Node atom, and the candidate outer atoms
     * @return the list of the outer atom indexes
     */
    private int[] getOuters(MolAtom linkAtom, MoleculeGraph selectionMol) {
        // Only the first two selected atoms other than the link atom are used; with fewer, the
        // missing slots stay 0.
        int[] outers = new int[2];
        int k = 0;
        for (int i=0; i<selectionMol.getAtomCount() && k<2; i++) {
            MolAtom catom = selectionMol.getAtom(i);
            if (catom != linkAtom) {
                // Stores the ligand position of the atom around the link atom, not its index in
                // the selection.
                outers[k] = linkAtom.getLigandIndex(catom);
                k++;
            }
        }
        return outers;
    }

}
