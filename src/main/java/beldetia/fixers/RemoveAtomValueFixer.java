/*
 * Clears the extra label of each atom named in the check result and reports success
 * unconditionally, even when the result lists no atoms.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ATOM_VALUE)
@FixerInfo(
  name = "Remove Atom Value",
  description = "Removes atom value.",
  actionStringToken = "removeatomvalue",
  priority = 40
)
public class RemoveAtomValueFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    for (MolAtom atom : result.getAtoms()) {
      atom.setExtraLabel(null);
    }
    return true;
  }

}
