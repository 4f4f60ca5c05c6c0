package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of atom property change made by an {@code AtomChangeCommand}.
 */
public interface AtomChangeStrategy {

    /**
     * Applies the change.
     * @param atom the atom to change, or null to change every selected atom
     * @param value the new property value
     * @param context the editor
     * @param molGraph the graph union of the molecule holding the atoms
     * @return whether anything changed
     */
    boolean applyAction(MolAtom atom, int value, EditorContext context, MoleculeGraph molGraph);
}
