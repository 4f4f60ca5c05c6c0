package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Applies a change to the given atom, or one by one to each selected atom when no atom is given;
 * subclasses say what the change of one atom is.
 */
public abstract class DefaultAtomChangeStrategy implements AtomChangeStrategy {

    public boolean applyAction(MolAtom atom, int value, EditorContext context, MoleculeGraph molGraph) {
        // A given atom takes precedence, and the selection is then ignored.
        if (atom != null) {
            return specificAction(atom, value, context);
        }
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        MolAtom[] atoms = sel.getAtomArray();
        boolean changed = false;
        for (MolAtom a : atoms) {
            // This uses |= rather than ||, so every selected atom is changed even after one has
            // changed. An empty selection returns false.
            changed |= specificAction(a, value, context);
        }
        return changed;
    }

    /**
     * Changes one atom.
     * @return whether the atom changed
     */
    public abstract boolean specificAction(MolAtom atom, int value, EditorContext context);
}
