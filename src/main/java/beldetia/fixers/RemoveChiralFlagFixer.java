/*
 * Clears the molecule's absolute stereo flag through setAbsStereo(false) and always reports
 * success; repeating the fix leaves the flag cleared.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.CHIRAL_FLAG)
@FixerInfo(
  name = "Remove Chiral Flag",
  description = "Removes the chiral flag.",
  actionStringToken = "removechiralflag"
)
public class RemoveChiralFlagFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    result.getMolecule().setAbsStereo(false);
    return true;
  }

}
