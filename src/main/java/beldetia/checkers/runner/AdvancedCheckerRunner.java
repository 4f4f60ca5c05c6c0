package beldetia.checkers.runner;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * A runner that follows each checker's fix mode and reports to a logger: in {@link #fix()} the
 * first check, every fix attempt (with the molecule before and after) and the final check.
 * A problem of a checker in {@link FixMode#FIX} mode is fixed with the configured fixer; other
 * problems, when {@link #isFallBackToBasic()} allows it, with the fixers the registry offers.
 */
public class AdvancedCheckerRunner extends BasicCheckerRunner {

    private StructureCheckerLogger logger;
    /**
     * The fixer last tried or used for the current result, handed to the logger; null when none
     * was tried.
     */
    private StructureFixer lastFixer;

    public AdvancedCheckerRunner(ConfigurationReader reader) {
        super(reader);
    }

    public StructureCheckerLogger getLogger() {
        return logger;
    }

    /** Sets the logger of the fix runs; null for none. */
    public void setLogger(StructureCheckerLogger logger) {
        this.logger = logger;
    }

    /**
     * @return true when no problem remains after fixing
     * @throws beldetia.license.LicenseException without the "Structure Checker" licence
     */
    @Override
    public boolean fix() {
        // The licence is checked first, so nothing is checked or changed without it.
        CheckerLicense.check();
        List<StructureCheckerResult> first = checkAndWait();
        if (logger != null) {
            logger.onFirstCheck(getMolecule(), first);
        }
        // With nothing found, no fixer runs and the empty first list is reused as the last one.
        if (!first.isEmpty()) {
            for (StructureChecker checker : getValidCheckers()) {
                // Each checker checks again so it sees the molecule as earlier fixes left it; a
                // null result means nothing to fix.
                StructureCheckerResult result = checker.check(getMolecule());
                if (result == null) {
                    continue;
                }
                // The copy is only needed for logging, so no clone is made without a logger.
                Molecule before = logger == null ? null : getMolecule().cloneMolecule();
                // Reset so the logger never gets the fixer of an earlier result.
                lastFixer = null;
                boolean fixed = fix(checker, result);
                if (logger != null) {
                    logger.onFix(before, getMolecule(), result, lastFixer, fixed);
                }
            }
        }
        List<StructureCheckerResult> last = first.isEmpty() ? first : checkAndWait();
        if (logger != null) {
            logger.onLastCheck(getMolecule(), last);
        }
        return last.isEmpty();
    }

    /**
     * Fixes a result of the checker as its fix mode says.
     *
     * @return whether a fixer succeeded
     */
    protected boolean fix(StructureChecker checker, StructureCheckerResult result) {
        FixMode mode = checker.getDescriptor().getFixMode();
        // DO_NOT_FIX skips the fallback as well.
        if (mode == FixMode.DO_NOT_FIX) {
            return false;
        }
        if (mode == FixMode.FIX) {
            StructureFixer fixer = createFixer(checker.getDescriptor().getFixerClassName());
            if (fixer != null) {
                // Recorded before it runs, so a failed configured fixer still reaches the logger
                // unless a fallback fixer succeeds.
                lastFixer = fixer;
                if (fixer.fix(result)) {
                    return true;
                }
            }
        }
        // A failed configured fixer and every mode other than DO_NOT_FIX fall through to here.
        if (!isFallBackToBasic()) {
            return false;
        }
        StructureFixer fixer = applyFixers(result);
        if (fixer != null) {
            lastFixer = fixer;
        }
        return fixer != null;
    }

    /** Whether problems without a configured fix are fixed with the registry's fixers. */
    protected boolean isFallBackToBasic() {
        // Off here; subclasses override it to allow the registry's fixers.
        return false;
    }
}
