/*
 * Strips the isotope from every reported atom by setting its mass number to 0, and returns true
 * even when no atoms were reported.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ISOTOPE)
@FixerInfo(name = "Convert to Element",
        description = "Converts isotope to elemental atom.",
        actionStringToken = "converttoelementalform")
public class ConvertToElementalFormFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolAtom atom : scr.getAtoms()) {
            atom.setMassno(0);
        }
        return true;
    }
}
