/*
 * Sets the molecule's absolute stereo flag to true and always reports success. Calling it again
 * leaves the flag set.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Sets the <p/>molecule chiral flag<p/> for molecule.
 *
 */
@Fixes(StructureCheckerErrorType.ABSENT_CHIRAL_FLAG)
@FixerInfo(name = "Add Chiral Flag", description = "Adds chiral flag to the molecule.", actionStringToken = "addchiralflag", priority = 50)
public class AddChiralFlagFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(true);
        return true;
    }

}
