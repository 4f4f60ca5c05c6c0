package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Runs the checkers of a configuration on a molecule and fixes what they find. Checking is free;
 * fixing needs the "Structure Checker" licence.
 */
public interface CheckerRunner {

    /** Sets the molecule to check and fix; the runner works on this very molecule. */
    void setMolecule(Molecule molecule);

    /** The molecule the runner checks (fixes change it). */
    Molecule getMolecule();

    /** Replaces the configuration. */
    void setConfigurationReader(ConfigurationReader reader);

    /** The configured checkers, invalid entries ({@link beldetia.checkers.InvalidChecker}) included. */
    List<StructureChecker> getCheckerConfiguration();

    /** Whether invalid configuration entries are skipped (true) or make checking fail (false). */
    void setIgnoreConfigurationErrors(boolean ignore);

    /** Starts checking in the background; {@link #isChecking()} tells when it is done. */
    void check();

    /** Checks the molecule and returns the results (also kept for {@link #getResultList()}). */
    List<StructureCheckerResult> checkAndWait();

    /** Stops a background check after the checker that runs. */
    void cancel();

    /**
     * True from the start of check until the background run ends, also when the run ends by a
     * cancel or a failure.
     */
    boolean isChecking();

    /** The number of checkers already run in the current check. */
    int getCurrent();

    /** The number of checkers a check runs. */
    int getProgessLength();

    /** The results of the last check. */
    List<StructureCheckerResult> getResultList();

    /** The fixers that may fix the result, the configured one first. */
    List<StructureFixer> getFixers(StructureCheckerResult result);

    /** The fixers that may fix the wrapped result. */
    List<StructureFixer> getFixers(CheckerResultWrapper result);

    /**
     * Checks the molecule, fixes what can be fixed and checks again.
     *
     * @return true when no problem remains
     * @throws beldetia.license.LicenseException without the "Structure Checker" licence
     */
    boolean fix();

    /**
     * Fixes one result with the first of its fixers that succeeds, then checks again.
     *
     * @return whether a fixer succeeded
     * @throws beldetia.license.LicenseException without the "Structure Checker" licence
     */
    boolean fix(StructureCheckerResult result);
}
