package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action whose state follows one property of the sketch panel (for example "scale"):
 * {@link #propertyChanged()} runs whenever the panel reports a change of it.
 */
@SuppressWarnings("serial")
public abstract class AbstractPropertyAction extends AbstractSketchAction {

    private final String property;
    /**
     * Hears every property change of the panel and passes on only those of its own property.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (property.equals(evt.getPropertyName())) {
                propertyChanged();
            }
        }
    };

    /**
     * No listener is added until setSketchPanel.
     */
    protected AbstractPropertyAction(String property) {
        this.property = property;
    }

    protected AbstractPropertyAction(SketchPanel panel, String property) {
        super(panel);
        this.property = property;
        // propertyChanged is not called here, because a subclass field is not set yet while this
        // constructor runs. Subclasses call it themselves once their fields are set, as
        // AbstractRenderModeAction does.
        panel.addPropertyChangeListener(listener);
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        // Leaves the old panel, so its changes stop updating this action.
        if (getPanel() != null) {
            getPanel().removePropertyChangeListener(listener);
        }
        super.setSketchPanel(panel);
        panel.addPropertyChangeListener(listener);
        // Catches up with the new panel's value at once, since no change event comes for a value
        // already set.
        propertyChanged();
    }

    /** Brings the action's state up to date with the property. */
    protected abstract void propertyChanged();
}
