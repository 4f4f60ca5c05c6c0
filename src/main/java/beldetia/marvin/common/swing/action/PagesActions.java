package beldetia.marvin.common.swing.action;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Messages of the multipage document actions. */
public final class PagesActions {

    private PagesActions() {
    }

    /** Tells the user that the page number typed is not a page of the document. */
    public static void showErrorMessageDialog(Component parent) {
        // Modal: returns only after the user closes the message. A null parent centres it on the
        // screen.
        JOptionPane.showMessageDialog(parent, "There is no page with this number.", "Go to Page",
                                      JOptionPane.ERROR_MESSAGE);
    }
}
