/*
 * Reports when the molecule's absolute-stereo (chiral) flag is set. It returns a result with a
 * count of one and no atoms or bonds when the flag is set, and null otherwise.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A checker to detect the chiral flag on a molecule.
 *
 */
@CheckerInfo(
        name = "Chiral flag Checker",
        localMenuName = "Chiral Flag",
        description = "Detects chiral flag on molecule",
        noErrorMessage = "No chiral flag found",
        oneErrorMessage = "chiral flag found",
        moreErrorMessage = "chiral flag found",
        actionStringToken = "chiralflag",
        helpText = "Checker detects chiral flag on molecule"
)
public class ChiralFlagChecker extends AbstractStructureChecker {

    public ChiralFlagChecker() {
        super(StructureCheckerErrorType.CHIRAL_FLAG);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Only the flag is tested; whether the molecule has any stereocentre is not considered
        // here.
        if (!molecule.isAbsStereo()) {
            return null;
        }

        // Nothing is highlighted, so the finding applies to the molecule as a whole.
        return new DefaultStructureCheckerResult(this, new ArrayList(), new ArrayList(), getErrorType(), molecule,
                getErrorDescription(1),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon(),
                1);
    }
}
