/*
 * Flips the molecule's absolute stereo flag, so a set flag is cleared and a cleared one is set,
 * and always reports success regardless of the flag's prior state.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Toggles the molecules absolute chiral flag
 */
@Deprecated
@Fixes(StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
@FixerInfo(name = "Fix Chiral Flag", description = "Removes the chiral flag of a non-stereo compound.", actionStringToken = "clearabsstereo,removeinvalidchiralflag")
public class AbsoluteStereoFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(!result.getMolecule().isAbsStereo());
        return true;
    }

}
