/*
 * Converts the explicit hydrogens of the result's molecule to implicit ones through Hydrogenize
 * and always reports success.
 */
package beldetia.fixers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.EXPLICIT_H)
@FixerInfo(
  name = "Remove Explicit Hydrogen",
  description = "Removes explicit hydrogens.",
  actionStringToken = "removeexplicith"
)
public class RemoveExplicitHydrogenFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    // An explicit-hydrogen result carries its own flag for the conversion; any other result type
    // falls back to the fixed value 32767.
    if (result instanceof ExplicitHydrogenResult) {
      Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), ((ExplicitHydrogenResult) result).getImplicitizeFlag());
    } else {
      Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), 32767);
    }
    return true;
  }

}
