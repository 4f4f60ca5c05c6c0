/*
 * Runs a collection of checkers in iteration order on an incoming molecule and a persisted
 * candidate, and stops at the first checker that reports a mismatch. The result holds the outcome
 * and, on failure, the class of the checker that failed.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;

public class PersistencyCheckerRunner {

    private final ImmutableCollection<PersistencyChecker> persistencyCheckers;

    public PersistencyCheckerRunner(ImmutableCollection<PersistencyChecker> persistencyCheckers) {
        this.persistencyCheckers = persistencyCheckers;
    }

    public PersistencyCheckResult runOn(Molecule incoming, Molecule persistedCandidate){
        // With an empty collection the loop never runs and the pair always passes.
        for (PersistencyChecker persistencyChecker : persistencyCheckers) {
            if (!persistencyChecker.check(incoming, persistedCandidate)) {
                // Checkers after the failing one are not run, so only the first mismatch is
                // reported.
                return new PersistencyCheckResult(false,persistencyChecker.getClass());
            }
        }
        return new PersistencyCheckResult(true);
    }

    public static class PersistencyCheckResult {

        private final boolean result;
        private final Class<? extends PersistencyChecker> failedPersistencyChecker;

        /**
         * Used for a success, so no failed checker is recorded.
         */
        public PersistencyCheckResult(boolean result) {
            this(result,null);
        }

        public PersistencyCheckResult(boolean result, Class<? extends PersistencyChecker> failedPersistencyChecker) {
            this.result = result;
            this.failedPersistencyChecker = failedPersistencyChecker;
        }

        public boolean getResult() {
            return result;
        }

        /**
         * Absent when the result was built without a failing checker class.
         */
        public Optional<Class<? extends PersistencyChecker>> getFailedPersistencyChecker() {
            return Optional.fromNullable(failedPersistencyChecker);
        }

    }

}
