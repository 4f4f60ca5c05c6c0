/*
 * Flattens the listed atoms onto the z = 0 plane by setting each z-coordinate to 0.0, keeping x
 * and y, and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.THREE_DIM)
@FixerInfo(
  name = "Remove Z-Coordinate",
  description = "Sets the z-coordinate to zero.",
  actionStringToken = "removezcoordinate",
  priority = 25
)
public class RemoveZCoordinateFixer extends AbstractStructureFixer {

  @Override
  public boolean fix(StructureCheckerResult result) {
    for (MolAtom atom : result.getAtoms()) {
      atom.setZ(0.0);
    }
    return true;
  }

}
