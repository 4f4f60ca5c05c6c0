package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action whose enabled state depends on the state of the sketch (the selection, the
 * structure): the panel tells it about every change through
 * {@link SketchChangeListener#stateChanged}.
 */
@SuppressWarnings("serial")
public abstract class AbstractContextAction extends AbstractSketchAction implements SketchChangeListener {

    /**
     * Nothing listens yet; the action follows sketch changes only after setSketchPanel.
     */
    protected AbstractContextAction() {
    }

    protected AbstractContextAction(SketchPanel panel) {
        super(panel);
        panel.addSketchChangeListener(this);
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        // Leaves the old panel first, so one action is never told about two panels.
        if (getPanel() != null) {
            getPanel().removeSketchChangeListener(this);
        }
        super.setSketchPanel(panel);
        // The panel must not be null; the field is already changed when this fails.
        panel.addSketchChangeListener(this);
    }

    /**
     * Fails while no panel is set.
     */
    public MolEditor getEditor() {
        return getPanel().getEditor();
    }
}
