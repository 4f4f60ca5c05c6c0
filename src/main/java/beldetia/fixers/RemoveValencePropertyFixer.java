/*
 * Sets the valence property of each atom listed in the check result to -1 and always returns true;
 * unlisted atoms keep their values.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.VALENCE_PROPERTY)
@FixerInfo(
  name = "Remove Valence Property",
  description = "Removes valence property.",
  actionStringToken = "removevalenceproperty",
  priority = 25
)
public class RemoveValencePropertyFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    for (MolAtom atom : result.getAtoms()) {
      atom.setValenceProp(-1);
    }
    return true;
  }

}
