/*
 * Ungroups every data S-group in the result's molecule, not only the ones the result lists, and
 * always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

@Fixes(StructureCheckerErrorType.ATTACHED_DATA)
@FixerInfo(
  name = "Remove Attached Data",
  description = "Removes attached data.",
  actionStringToken = "removeattacheddata",
  priority = 40
)
public class RemoveAttachedDataFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    // The array is fetched once before the loop, so ungrouping inside the loop walks the S-groups
    // that were present at the start.
    final Sgroup[] sgroups = result.getMolecule().getSgroupArray();
    for (int i = 0; i < sgroups.length; ++i) {
      if (sgroups[i] instanceof DataSgroup) {
        result.getMolecule().ungroupSgroup(sgroups[i]);
      }
    }
    return true;
  }

}
