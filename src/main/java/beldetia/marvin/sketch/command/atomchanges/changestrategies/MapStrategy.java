package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;

/**
 * Sets the atom map number (0 removes the map).
 */
public class MapStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(MolAtom atom, int value, EditorContext context) {
        // An unchanged map returns false, so the caller can tell that nothing changed.
        if (atom.getAtomMap() == value) {
            return false;
        }
        atom.setAtomMap(value);
        return true;
    }
}
