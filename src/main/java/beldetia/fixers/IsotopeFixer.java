/*
 * Turns each reported isotope atom back into a plain element atom by clearing its mass number.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Deprecated
@Fixes(StructureCheckerErrorType.ISOTOPE)
@FixerInfo(
        name = "Convert to Element",
        description = "Converts isotope to elemental atom.",
        actionStringToken = "converttoelementalform"
)
public class IsotopeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        for(MolAtom atom: result.getAtoms()) {
            // Setting the mass number to 0 cannot fail, so the fixer returns true for any input,
            // including an empty atom list.
            atom.setMassno(0);
        }
        return true;//always success
    }
}
