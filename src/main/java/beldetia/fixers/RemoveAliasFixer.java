/*
 * Clears the alias string of each reported atom and reports success only if none of those atoms
 * shows a valence error afterwards.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE})
@FixerInfo(
        name = "Remove Alias",
        description = "Removes atom alias.",
        actionStringToken = "removealias",
        priority = 40
)
public class RemoveAliasFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean succed = true;
        for(MolAtom atom: result.getAtoms()) {
            atom.setAliasstr(null);
            atom.valenceCheck();
            // The AND accumulates across all atoms: a single failing atom makes the result false,
            // yet every alias is still cleared.
            succed&= ! atom.hasValenceError();
        }
        return succed;
    }
}
