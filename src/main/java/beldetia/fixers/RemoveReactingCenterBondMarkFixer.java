/*
 * Clears the reacting-center bits in the flags of each bond listed in the check result and always
 * returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import java.util.List;

@Fixes(StructureCheckerErrorType.REACTING_CENTER_BOND_MARK)
@FixerInfo(
  name = "Remove Reacting Center Bond Mark",
  description = "Removes reacting center bond marks from bonds",
  actionStringToken = "removereactingcenterbondmark"
)
public class RemoveReactingCenterBondMarkFixer extends AbstractStructureFixer {
  @Override
  public boolean fix(StructureCheckerResult result) {
    List<MolBond> bonds = result.getBonds();
    // ANDing with the complement of the mask zeroes only the masked bits, and every other flag bit
    // keeps its value, so a second run changes nothing.
    for (MolBond bond : bonds) {
      // clear the reacting center bits of the bond flags
      bond.setFlags(bond.getFlags() & ~MolBond.REACTING_CENTER_MASK);
    }
    return true;
  }
}
