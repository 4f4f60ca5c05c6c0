package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Structure fixer for bond angle, bond length, overlapping atoms/bonds and wrong 3D structures
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE,
    StructureCheckerErrorType.BOND_LENGTH,
    StructureCheckerErrorType.OVERLAPPING_ATOMS,
    StructureCheckerErrorType.OVERLAPPING_BONDS,
    StructureCheckerErrorType.THREE_DIM})
@FixerInfo(
        name = "Clean",
        description = "Recalculates all atom coordinates for two dimensional layout.",
        actionStringToken = "clean", priority = 75)
public class CleanFixer extends AbstractStructureFixer {

    // Recomputes the coordinates of the result's molecule through Cleaner and returns whether
    // cleaning succeeded.
    @Override
    public boolean fix(StructureCheckerResult result) {
        // A three-dimensional error is resolved by cleaning into two dimensions. All other listed
        // errors keep the molecule's current dimension.
        if (result.getErrorType() == StructureCheckerErrorType.THREE_DIM) {
            return Cleaner.clean(result.getMolecule(), 2, null);
        }
        return Cleaner.clean(result.getMolecule(),result.getMolecule().getDim(), null);
    }
}
