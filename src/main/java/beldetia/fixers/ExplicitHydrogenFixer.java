/*
 * Converts explicit hydrogens to implicit ones, passing the flag carried by an
 * ExplicitHydrogenResult and reporting success unconditionally.
 */
package beldetia.fixers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

@Deprecated
@Fixes(StructureCheckerErrorType.EXPLICIT_H)
@FixerInfo(
        name = "Remove Explicit Hydrogen",
        description = "Removes explicit hydrogens.",
        actionStringToken = "removeexplicith"
)
public class ExplicitHydrogenFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        if(result instanceof ExplicitHydrogenResult) {
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(),((ExplicitHydrogenResult)result).getImplicitizeFlag());
        }else {
            // Any other result type falls back to this fixed flag value instead of one taken from
            // the result.
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), 32767);
        }
        return true;
    }
}
