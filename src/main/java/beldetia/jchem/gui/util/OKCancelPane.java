package beldetia.jchem.gui.util;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The OK and Cancel buttons at the bottom of a dialog, right aligned. The actions are set by the
 * dialog's controller; until then the buttons show their default labels.
 */
public class OKCancelPane {
    /**
     * Right-aligned flow layout keeps the buttons at the dialog's right edge.
     */
    private final JPanel pane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    public OKCancelPane() {
        pane.add(okButton);
        pane.add(cancelButton);
    }

    public JPanel getPane() {
        return pane;
    }

    /** Sets the OK button's action; a nameless action keeps the label "OK". */
    public void setOKAction(Action action) {
        set(okButton, action, "OK");
    }

    public void setCancelAction(Action action) {
        set(cancelButton, action, "Cancel");
    }

    /**
     * setAction replaces the button's text with the action's name. With a null or nameless action,
     * the default label is put back so the button is not left blank.
     */
    private static void set(JButton button, Action action, String label) {
        button.setAction(action);
        if (action == null || action.getValue(Action.NAME) == null) {
            button.setText(label);
        }
    }
}
