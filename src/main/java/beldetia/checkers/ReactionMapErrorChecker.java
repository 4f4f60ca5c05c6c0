/*
 * Runs a MissingAtomMapChecker on each reactant and product through ReactionChecker and reports
 * the components it flags as invalid reaction maps.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Reaction structure checker that detects reaction with invalid (or missing) atom maps.
 */
@CheckerInfo(name = "Reaction Map Error Checker",
        localMenuName = "Reaction Map Error",
        description = "Detects reactions having insufficient or invalid atom mapping",
        noErrorMessage = "No invalid reaction map found", oneErrorMessage = "invalid reaction map found",
        moreErrorMessage = "invalid reaction maps found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "reactionmap,reactionmaperror",
        helpText = "Checker detects incomplete reaction map")
public class ReactionMapErrorChecker extends ReactionChecker {

    public ReactionMapErrorChecker() {
        super(StructureCheckerErrorType.INVALID_REACTION_MAP, new MissingAtomMapChecker());
    }

    @Override
    protected boolean isCorrect(StructureCheckerResult result) {
        // ReactionChecker.check1 passes only non-null results here, so this is false for each of
        // them and every component the missing-map checker flags counts as one error.
        return result == null;
    }
}
