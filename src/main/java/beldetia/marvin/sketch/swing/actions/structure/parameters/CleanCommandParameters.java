package beldetia.marvin.sketch.swing.actions.structure.parameters;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;

import javax.swing.ProgressMonitor;

/**
 * What a clean command needs from the panel, taken when the command is made: the dimension, the
 * clean options of that dimension, the user settings, the template handler (for template based
 * 2D cleaning) and whether a 2D structure may be fixed instead of being cleaned again.
 */
public class CleanCommandParameters {

    private final SketchPanel panel;
    private final int dim;
    private final String opts;
    private final boolean fixable;

    private CleanCommandParameters(SketchPanel panel, int dim, boolean fixable) {
        this.panel = panel;
        this.dim = dim;
        // Options are read once. Later changes to the panel's options do not reach a command
        // already made.
        this.opts = panel.getCleanOpts(dim);
        this.fixable = fixable;
    }

    /**
     * @param dim 2 or 3
     * @param fixable whether a 2D structure that only needs fixing is fixed instead of cleaned
     */
    public static CleanCommandParameters createCleanParameters(SketchPanel panel, int dim, boolean fixable) {
        return new CleanCommandParameters(panel, dim, fixable);
    }

    public int getCleanDim() {
        return dim;
    }

    /** The clean options of the dimension ("" when none are set). */
    public String getCleanOpts() {
        // A null from the panel becomes "", so callers need no null check.
        return opts != null ? opts : "";
    }

    public boolean isFixable() {
        return fixable;
    }

    /**
     * Read from the panel on every call, unlike the dimension and the options.
     */
    public UserSettings getSettings() {
        return panel.getUserSettings();
    }

    public TemplateHandler getTemplateHandler() {
        return panel.getTemplateHandler();
    }

    /** A progress monitor over the panel for a long (3D) clean. */
    public ProgressMonitor getProgressMonitor() {
        // A new monitor on every call, ranging 0 to 100; for dim 3 the note reads "Cleaning in
        // 3D".
        return new ProgressMonitor(panel, "Cleaning in " + dim + "D", null, 0, 100);
    }
}
