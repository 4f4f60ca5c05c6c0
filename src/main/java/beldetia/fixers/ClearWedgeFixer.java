package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

/**
 * Structure fixer for incorrect tetrahedral stereo and non stereo wedge bond
 */
@Fixes({StructureCheckerErrorType.INCORRECT_TETRAHEDRAL_STEREO,
    StructureCheckerErrorType.NON_STEREO_WEDGE_BOND})
@FixerInfo(
        name = "Clear Wedge",
        description = "Converts wedge bonds to plain single bonds",
        actionStringToken = "clearwedge")
public class ClearWedgeFixer extends AbstractStructureFixer {

    // Turns every bond listed in the result into a plain single bond with no wedge. It returns
    // true even when the list of bonds is empty.
    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            bond.setType(1);
            // Writes zero under the UP|DOWN mask, clearing both wedge directions so the bond has
            // no stereo drawing.
            bond.setFlags(0, MolBond.UP | MolBond.DOWN);
        }
        return true;
    }
}
