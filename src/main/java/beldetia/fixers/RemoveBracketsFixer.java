/*
 * Ungroups the S-groups listed in an S-group check result and returns false for any other result
 * type.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

@Fixes(StructureCheckerErrorType.BRACKETS)
@FixerInfo(
  name = "Remove Brackets",
  description = "Removes brackets.",
  actionStringToken = "removebrackets",
  priority = 25
)
public class RemoveBracketsFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    if (result instanceof SgroupCheckerResult) {
      // Combined with &= rather than &&, so every listed group is still ungrouped after one fails;
      // an empty list yields true.
      boolean succed = true;
      for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
        succed &= result.getMolecule().ungroupSgroup(group);
      }
      return succed;
    }
    return false;
  }

}
