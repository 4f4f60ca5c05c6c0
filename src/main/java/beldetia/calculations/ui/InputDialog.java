package beldetia.calculations.ui;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Modal OK/Cancel dialog showing a component.
 */
public class InputDialog {

    private final JComponent content;

    public InputDialog(JComponent content) {
        this.content = content;
    }

    /**
     * Shows the dialog and waits until it is closed.
     * @param owner the owner frame
     * @param title the dialog title
     * @return {@link JOptionPane#OK_OPTION} (0) if closed with OK, otherwise
     * {@link JOptionPane#CANCEL_OPTION} or {@link JOptionPane#CLOSED_OPTION}
     */
    public int showDialog(JFrame owner, String title) {
        // The component is the dialog's message, so the caller reads its values from it after the
        // call; the value is also there after Cancel.
        return JOptionPane.showConfirmDialog(owner, content, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
    }
}
