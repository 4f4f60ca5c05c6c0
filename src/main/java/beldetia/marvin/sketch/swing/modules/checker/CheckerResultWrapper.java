package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;

import java.util.List;

/**
 * A checker result as listed in the fixer panels, with the runner that found it and the index of
 * the fixer the user picked among the runner's fixers for it.
 */
public class CheckerResultWrapper {

    private final CheckerRunner runner;
    private final StructureCheckerResult result;
    /**
     * This stays 0 until set and is not checked against the number of fixers, so readers clamp it
     * to the last fixer.
     */
    private int selectedIndex;

    public CheckerResultWrapper(CheckerRunner runner, StructureCheckerResult result) {
        this.runner = runner;
        this.result = result;
    }

    public StructureCheckerResult getResult() {
        return result;
    }

    /** The fixers the runner offers for the result. */
    public List<StructureFixer> getFixers() {
        // The fixers are not stored here; each call asks the runner again.
        return runner.getFixers(result);
    }

    /** The index of the chosen fixer among {@link #getFixers()}; 0, the first, by default. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public String toString() {
        // JList shows this text for each problem line.
        return result.getDescription();
    }
}
