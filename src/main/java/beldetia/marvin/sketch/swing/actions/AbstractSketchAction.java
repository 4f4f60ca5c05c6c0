package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.AbstractAction;

/**
 * Base of the sketcher's actions: an action bound to one sketch panel, given either to the
 * constructor or later through {@link #setSketchPanel(SketchPanel)}.
 */
@SuppressWarnings("serial")
public abstract class AbstractSketchAction extends AbstractAction implements SketchPanelAware {

    /**
     * Null until given; methods that use getPanel fail before then.
     */
    private SketchPanel panel;

    protected AbstractSketchAction() {
    }

    protected AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Only stores the panel. Overrides that move listeners must call this.
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public SketchPanel getPanel() {
        return panel;
    }
}
