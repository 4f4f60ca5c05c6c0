package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the chosen fixer of every listed problem, as one undo step.
 */
public class FixAllRunnerDisplay {

    private final SketchPanel panel;
    private CheckerRunner runner;
    private List<CheckerResultWrapper> fixes = new ArrayList<CheckerResultWrapper>();

    public FixAllRunnerDisplay(SketchPanel panel) {
        this.panel = panel;
    }

    /** The runner whose fixers are used. */
    public void setRunner(CheckerRunner runner) {
        this.runner = runner;
    }

    /** Forgets the runner (its configuration changed). */
    public void resetRunner() {
        runner = null;
    }

    /** The problems to fix, each with its chosen fixer. */
    public void setFixerList(List<CheckerResultWrapper> list) {
        // The list is kept as given, not copied, and it must not be null.
        fixes = list;
    }

    /** Applies the fixers; problems without a fixer are left. */
    public void start() {
        // With no runner or nothing to fix, returns before historizing, so no empty undo step is
        // recorded.
        if (runner == null || fixes.isEmpty()) {
            return;
        }
        // Called once before any fixer runs, so a single undo reverts the whole batch.
        panel.getEditor().historize(true);
        for (CheckerResultWrapper w : fixes) {
            List<StructureFixer> fixers = runner.getFixers(w.getResult());
            if (!fixers.isEmpty()) {
                // The chosen index is clamped when the runner now offers fewer fixers; for
                // example, index 2 with two fixers uses index 1.
                fixers.get(Math.min(w.getSelectedIndex(), fixers.size() - 1)).fix(w.getResult());
            }
        }
        panel.repaint();
    }
}
