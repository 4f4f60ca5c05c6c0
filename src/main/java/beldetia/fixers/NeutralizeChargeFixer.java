/*
 * Sets each reported atom's charge to zero and keeps that change only if the valence check passes
 * afterwards.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.MOLECULE_CHARGE)
@FixerInfo(
        name = "Neutralize",
        description = "Neutralizes the structure by removing the corresponding explicit hydrogens or modifying charges.",
        actionStringToken = "neutralize"
)
public class NeutralizeChargeFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean fixed = true;
        for(final MolAtom atom : result.getAtoms()) {
            int oldCharge = atom.getCharge();
            atom.setCharge(0);
            atom.valenceCheck();
            // An atom that fails the valence check gets its old charge back and marks the whole
            // fix as failed, but the remaining atoms are still processed.
            if(atom.hasValenceError()) {
                atom.setCharge(oldCharge);
                fixed = false;
            }
        }
        return fixed;
    }
}
