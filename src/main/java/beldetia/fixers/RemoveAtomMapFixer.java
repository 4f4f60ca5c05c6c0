/*
 * Clears the atom map of each reported atom by setting it to 0, a value MapMoleculeFixer never
 * assigns because its numbering starts at 1; the fix always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ATOM_MAP)
@FixerInfo(
        name = "Remove Atom Map",
        description = "Removes atom map.",
        actionStringToken = "removeatommap",
        priority = 25
)
public class RemoveAtomMapFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        for(MolAtom atom: result.getAtoms()) {
            atom.setAtomMap(0);
        }
        return true;
    }
}
