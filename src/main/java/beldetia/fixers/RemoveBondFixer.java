/*
 * Removes each bond listed in the check result from the result's molecule and always returns true;
 * a result with no bonds leaves the molecule unchanged.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.INVALID_COORD_SYSTEM)
@FixerInfo(
  name = "Delete Bond",
  description = "Deletes bond.",
  actionStringToken = "removebond",
  priority = 25
)
public class RemoveBondFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    // Fetched once, so every removal acts on the same molecule.
    final Molecule molecule = result.getMolecule();
    for (MolBond molBond : result.getBonds()) {
      molecule.removeBond(molBond);
    }
    return true;
  }

}
