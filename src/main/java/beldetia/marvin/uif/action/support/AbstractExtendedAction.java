package beldetia.marvin.uif.action.support;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action with the selection state of a toggle: menus and toolbars show it as a check box or (with the
 * radio flag) a radio button, following {@link Action#SELECTED_KEY}.
 */
public abstract class AbstractExtendedAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** The key of the radio flag. */
    public static final String RADIO_KEY = "uif.radio";

    /** Marks an action as a radio choice (or a plain toggle). */
    public static void setRadio(Action a, boolean radio) {
        // Stored as a Boolean under RADIO_KEY.
        a.putValue(RADIO_KEY, radio);
    }

    /** Selects or deselects a toggle action. */
    public static void setSelected(Action a, boolean selected) {
        a.putValue(Action.SELECTED_KEY, selected);
    }

    /** True when a toggle action is selected. */
    public static boolean isSelected(Action a) {
        // An action without the key, or with a non-Boolean value there, counts as not selected.
        return Boolean.TRUE.equals(a.getValue(Action.SELECTED_KEY));
    }
}
