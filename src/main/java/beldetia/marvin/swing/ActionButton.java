package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Button of an action. When the action has an icon the button shows only the icon, with the label as
 * its tool tip.
 */
public class ActionButton extends JButton {

    private static final long serialVersionUID = 1L;

    public ActionButton(Action a) {
        super(a);
        if (a.getValue(Action.SMALL_ICON) != null) {
            setHideActionText(true);
            // A tool tip the action already gave (its short description) is kept; the label is
            // only used when there is none.
            if (getToolTipText() == null) {
                setToolTipText((String) a.getValue(Action.NAME));
            }
        }
    }
}
