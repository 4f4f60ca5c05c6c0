package beldetia.jchem.gui;

import java.awt.Component;

/**
 * Shows messages and errors over a given parent component; subclasses add the questions of
 * particular tasks.
 */
public class MessageReporter {
    private final Component parent;

    /**
     * With a null parent, JOptionPane shows the messages over a default frame.
     */
    public MessageReporter(Component parent) {
        this.parent = parent;
    }

    /** The component the messages are shown over. */
    public Component getParent() {
        // This is the component given to the constructor; it never changes.
        return parent;
    }

    public void showMessage(String message) {
        MessageDialog.showMessage(parent, message);
    }

    public void showErrorMessage(Throwable error) {
        MessageDialog.showErrorMessage(parent, error);
    }
}
