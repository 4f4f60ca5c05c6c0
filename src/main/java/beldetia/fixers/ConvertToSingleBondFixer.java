/*
 * Every reported bond gets the same treatment, whatever its previous type or flags. With no
 * reported bonds nothing changes, yet the fixer still returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

/**
 * Converts bonds to single bonds (type 1) and clears their wedge/wiggly flags.
 */
@Fixes({ StructureCheckerErrorType.WIGGLY_BOND_TETRAHEDRAL,
        StructureCheckerErrorType.QUERY_BOND })
@FixerInfo(name = "Convert to Single Bond",
        description = "Converts to a single bond",
        actionStringToken = "converttosingle,converttosinglebond")
public class ConvertToSingleBondFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolBond bond : scr.getBonds()) {
            bond.setType(1);
            // Mask 48 is 0x30, the same bits that ConvertToPlainDoubleBondFixer clears on bonds
            // next to a double bond.
            bond.setFlags(0, 48);
        }
        return true;
    }
}
