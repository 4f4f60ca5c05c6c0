/*
 * Sets every reported atom with atomic number 133 or 136, or that is a query atom, to carbon
 * (atomic number 6). Other reported atoms are left as they are, and the fixer returns true even
 * when nothing matched.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Autofixer to convert star atoms, pseudo atoms and query atoms to carbon atoms.
 */
@Fixes({
        StructureCheckerErrorType.STAR,
        StructureCheckerErrorType.PSEUDO,
        StructureCheckerErrorType.PSEUDO_NO_GROUP,
        StructureCheckerErrorType.QUERY_ATOM
})
@FixerInfo(name = "Convert to Carbon",
        description = "Converts atom to carbon atom.",
        actionStringToken = "aliastocarbon,converttocarbon",
        priority = 40)
public class ConvertToCarbonFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolAtom atom : scr.getAtoms()) {
            if (atom.getAtno() == 133 || atom.getAtno() == 136 || atom.isQuery()) {
                // The alias is cleared as well, so the carbon shows no leftover alias text.
                atom.setAliasstr(null);
                atom.setAtno(6);
            }
        }
        return true;
    }

}
