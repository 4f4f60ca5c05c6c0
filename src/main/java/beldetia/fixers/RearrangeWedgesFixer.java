/*
 * Delegates to WedgeCleaner to rearrange the molecule's non-standard stereo wedge bonds; only the
 * molecule is passed, not the reported atoms or bonds.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.WedgeCleaner;

/**
 * Rearranges stereo bonds based on IUPAC recommendations.
 */
@Fixes(StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME)
@FixerInfo(
        name = "Rearrange Wedges",
        description = "Rearranges stereo wedge bonds according to IUPAC recommendations",
        actionStringToken = "rearrangewedges"
)
public class RearrangeWedgesFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        WedgeCleaner.rearrangeNonStandardStereoBonds(result.getMolecule());
        // The cleaner's outcome isn't checked, so the fix always reports success.
        return true;
    }
}
