package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
@FixerInfo(
  name = "Remove Invalid Chiral Flag",
  description = "Removes the chiral flag of a non-stereo compound.",
  actionStringToken = "clearabsstereo,removeinvalidchiralflag"
)
public class RemoveInvalidChiralFlagFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    // Clears the current absolute stereo flag. Running this fixer twice leaves the flag cleared.
    result.getMolecule().setAbsStereo(false);
    return true;
  }

}
