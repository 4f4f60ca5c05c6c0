package beldetia.checkers.runner;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the checkers of a configuration one after the other on its molecule. A result is fixed with
 * its checker's configured fixer first, then with the other fixers the registry offers for its
 * error type.
 */
public class BasicCheckerRunner implements CheckerRunner {

    /** The molecule checked and fixed. */
    protected Molecule molecule;

    private ConfigurationReader reader;
    private boolean ignoreConfigurationErrors;
    /**
     * These fields are volatile because other threads read them while a background check runs.
     */
    private volatile List<StructureCheckerResult> resultList = new ArrayList<>();
    private volatile boolean checking;
    private volatile boolean cancelled;
    private volatile int current;

    public BasicCheckerRunner(ConfigurationReader reader) {
        this.reader = reader;
    }

    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public void setConfigurationReader(ConfigurationReader reader) {
        this.reader = reader;
    }

    @Override
    public List<StructureChecker> getCheckerConfiguration() {
        // Without a reader the configuration is empty, so checks find nothing and fix reports
        // success.
        return reader == null ? Collections.<StructureChecker>emptyList() : reader.getCheckerList();
    }

    @Override
    public void setIgnoreConfigurationErrors(boolean ignore) {
        this.ignoreConfigurationErrors = ignore;
    }

    /**
     * The valid checkers of the configuration.
     *
     * @throws IllegalStateException for an invalid entry when configuration errors are not ignored
     */
    protected List<StructureChecker> getValidCheckers() {
        List<StructureChecker> list = new ArrayList<>();
        // Invalid entries are dropped only when configuration errors are ignored; otherwise the
        // first one stops the whole run.
        for (StructureChecker c : getCheckerConfiguration()) {
            if (c.isValid()) {
                list.add(c);
            } else if (!ignoreConfigurationErrors) {
                throw new IllegalStateException("Invalid checker configuration: "
                        + (c instanceof InvalidChecker ? ((InvalidChecker) c).getReason() : c.toString()));
            }
        }
        return list;
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        List<StructureCheckerResult> results = new ArrayList<>();
        List<StructureChecker> checkers = getValidCheckers();
        checking = true;
        // Reset when a check starts, so a cancel issued before the check begins has no effect on
        // it.
        cancelled = false;
        try {
            current = 0;
            for (StructureChecker checker : checkers) {
                if (cancelled) {
                    break;
                }
                // Without a molecule every checker is skipped, but each is still counted for
                // progress.
                StructureCheckerResult r = molecule == null ? null : checker.check(molecule);
                if (r != null) {
                    results.add(r);
                }
                // Counts valid checkers done, including those that found no problem.
                current++;
            }
        } finally {
            // The finally block clears the flag even when a checker throws.
            checking = false;
        }
        // Published only when the loop ends, after a cancel with the partial list; the caller gets
        // a copy, so changing it leaves the kept list alone.
        resultList = results;
        return new ArrayList<>(results);
    }

    @Override
    public void check() {
        // Set before the thread starts, so isChecking is true at once.
        checking = true;
        Thread t = new Thread(() -> {
            try {
                checkAndWait();
            } finally {
                checking = false;
            }
        }, "structure checker");
        // A daemon thread, so a running check never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isChecking() {
        return checking;
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Override
    public int getProgessLength() {
        return getCheckerConfiguration().size();
    }

    @Override
    public List<StructureCheckerResult> getResultList() {
        return resultList;
    }

    /**
     * The fixers of the result: its checker's configured fixer first, then the registry's fixers of
     * the error type (or of the external error code), highest priority first.
     */
    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        List<StructureFixer> list = new ArrayList<>();
        StructureChecker source = result.getSource();
        StructureFixer configured = source == null ? null : createFixer(source.getDescriptor().getFixerClassName());
        if (configured != null) {
            list.add(configured);
        }
        // External results take the fixers registered under the checker's error code; with a null
        // source the lookup is by error type.
        List<StructureFixer> registered = result.getErrorType() == StructureCheckerErrorType.EXTERNAL && source != null
                ? ConfigurationReader.getRegistry().getExternalFixer(source.getErrorCode())
                : ConfigurationReader.getRegistry().getFixer(result.getErrorType());
        for (StructureFixer f : registered) {
            // Skips a registered fixer of the same class as the configured one, so it is not tried
            // twice.
            if (configured == null || f.getClass() != configured.getClass()) {
                list.add(f);
            }
        }
        return list;
    }

    @Override
    public List<StructureFixer> getFixers(CheckerResultWrapper result) {
        return getFixers(result.getResult());
    }

    @Override
    public boolean fix() {
        CheckerLicense.check();
        for (StructureChecker checker : getValidCheckers()) {
            // Checking again per checker lets later checkers see what earlier fixes changed.
            StructureCheckerResult r = molecule == null ? null : checker.check(molecule);
            if (r != null) {
                applyFixers(r);
            }
        }
        // The final check also refreshes getResultList.
        return checkAndWait().isEmpty();
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        CheckerLicense.check();
        // Returns whether a fixer succeeded, not whether problems remain; the check after it
        // refreshes getResultList.
        boolean fixed = applyFixers(result) != null;
        checkAndWait();
        return fixed;
    }

    /** Tries the fixers of the result in order; returns the one that succeeded, or null. */
    protected StructureFixer applyFixers(StructureCheckerResult result) {
        for (StructureFixer fixer : getFixers(result)) {
            // The first success ends the loop; later fixers are not tried.
            if (fixer.fix(result)) {
                return fixer;
            }
        }
        return null;
    }

    /** A new fixer of the class, or null for no or an unusable class name. */
    protected static StructureFixer createFixer(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // Only a missing class or one that is not a StructureFixer gives null; other failures
            // of the registry propagate.
            return ConfigurationReader.getRegistry().newFixer(Class.forName(className).asSubclass(StructureFixer.class));
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
