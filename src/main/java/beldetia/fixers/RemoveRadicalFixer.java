package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.RADICAL)
@FixerInfo(
  name = "Remove Radical",
  description = "Removes radical atom.",
  actionStringToken = "removeradical"
)
public class RemoveRadicalFixer extends AbstractStructureFixer {

  /**
   * Clears the radical of each atom; if that causes a valence error, the atom's radical is restored and the fix fails.
   */
  @Override
  public boolean fix(StructureCheckerResult result) {
    // Stops at the first atom whose valence fails. Atoms handled before it keep their cleared
    // radical, so a false return can leave the molecule partly changed.
    for (MolAtom atom : result.getAtoms()) {
      final int oldRadical = atom.getRadical();
      atom.setRadical(0);
      atom.valenceCheck();
      if (atom.hasValenceError()) {
        // Only the failing atom gets its old radical back.
        atom.setRadical(oldRadical);
        return false;
      }
    }
    return true;
  }

}
