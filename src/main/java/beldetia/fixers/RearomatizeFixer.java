/*
 * Dearomatizes the structure first and then aromatizes it again, using the aromatization type
 * carried by an AromaticityCheckerResult or the molecule's default otherwise.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.AROMATICITY)
@FixerInfo(
        name = "Rearomatize",
        description = "Rearomatizes rings.",
        actionStringToken = "rearomatize"
)
public class RearomatizeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // If dearomatization fails, aromatize is never called and the fix reports false.
        if(! new DearomatizeFixer().fix(result)) {
            return false;
        }
        if(result instanceof AromaticityCheckerResult) {
            result.getMolecule().aromatize(( (AromaticityCheckerResult)result).getAromataType());
        } else {
            result.getMolecule().aromatize();
        }
        return true;
    }
}
