package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * Keeps a toggle button and a toggle action in step: the button shows the action's selection
 * ({@link Action#SELECTED_KEY}) and pressing it selects the action.
 */
public final class ToggleButtonBinding {

    private ToggleButtonBinding() {
    }

    /** Binds the button to the action and returns the listener that follows the action. */
    public static PropertyChangeListener bind(JToggleButton button, Action action) {
        // The button starts from the action's current selection.
        button.setSelected(AbstractExtendedAction.isSelected(action));
        PropertyChangeListener l = e -> {
            // Only selection changes are followed; other property changes leave the button alone.
            if (Action.SELECTED_KEY.equals(e.getPropertyName())) {
                button.setSelected(Boolean.TRUE.equals(e.getNewValue()));
            }
        };
        action.addPropertyChangeListener(l);
        button.addItemListener(e -> {
            // This check ends the loop. Selecting the action fires the listener above, which sets
            // the button to the same state, so the second item event finds both equal.
            if (button.isSelected() != AbstractExtendedAction.isSelected(action)) {
                AbstractExtendedAction.setSelected(action, button.isSelected());
            }
        });
        // Returned so the caller can remove it from the action; the item listener stays on the
        // button.
        return l;
    }
}
