/*
 * Clears one bit, 0x200, in the flags of each bond listed in the check result and always returns
 * true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import java.util.List;

@Fixes(StructureCheckerErrorType.STEREO_CARE_BOX)
@FixerInfo(
  name = "Remove Stereo Care Box",
  description = "Removes stereo care box from bond",
  actionStringToken = "removestereocarebox"
)
public class RemoveStereoCareBoxFixer extends AbstractStructureFixer {
  @Override
  public boolean fix(StructureCheckerResult result) {
    List<MolBond> bonds = result.getBonds();
    // For example, flags 0x201 become 0x201 & ~0x200 = 0x001; bits outside 0x200 are untouched, so
    // running the fix twice gives the same flags.
    for (MolBond bond : bonds) {
      // clear the stereo care box bit of the bond flags
      bond.setFlags(bond.getFlags() & ~0x200);
    }
    return true;
  }
}
