package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * An action that switches the panel to a drawing or selecting tool. The tool is made by
 * {@link #createSketchMode()} when the action is performed (a tool of the last performance stays
 * available through {@link #getSketchMode()}); the action shows itself selected while its tool is
 * the panel's current one.
 */
@SuppressWarnings("serial")
public abstract class AbstractSketchModeAction extends AbstractSketchAction {

    /**
     * Replaced on every performance, so isModeSelected compares against the newest tool only.
     */
    private EditorTool sketchMode;

    protected AbstractSketchModeAction() {
    }

    protected AbstractSketchModeAction(SketchPanel panel) {
        super(panel);
    }

    /** A new tool of this action for the panel. */
    protected abstract EditorTool createSketchMode();

    public MolEditor getEditor() {
        return getPanel().getEditor();
    }

    /** The tool made by the last performance, or null before the first. */
    public EditorTool getSketchMode() {
        return sketchMode;
    }

    public boolean isModeInitialized() {
        return sketchMode != null;
    }

    /** Whether the panel's current tool is this action's tool. */
    protected boolean isModeSelected() {
        // Compares by identity, so an equal but different tool does not count.
        return sketchMode != null && getPanel().getTool() == sketchMode;
    }

    public void actionPerformed(ActionEvent e) {
        // A new tool on every performance; the earlier one is not reused.
        sketchMode = createSketchMode();
        // A null tool leaves the panel's tool unchanged.
        if (sketchMode != null) {
            getPanel().setSketchMode(sketchMode, false, false, false, true);
        }
        // Read back from the panel after the switch, so the action shows unselected if the panel
        // did not take the tool. Subclasses may compare differently, as AtomModeAction does.
        putValue(Action.SELECTED_KEY, isModeSelected());
    }
}
