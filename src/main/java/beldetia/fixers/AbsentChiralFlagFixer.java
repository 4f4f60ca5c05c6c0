package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Sets the <p/>molecule chiral flag<p/> for molecule.
 *
 * @deprecated use {@link AddChiralFlagFixer}
 * @see AddChiralFlagFixer
 */
@Deprecated
@Fixes(StructureCheckerErrorType.ABSENT_CHIRAL_FLAG)
@FixerInfo(name = "Add Chiral Flag", description = "Adds chiral flag to the molecule.", actionStringToken = "addchiralflag")
public class AbsentChiralFlagFixer extends AbstractStructureFixer {

    /**
     * Always sets the absolute stereo flag and reports success.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(true);
        return true;
    }

}
