package beldetia.jchem.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Message boxes of JChemManager: information, errors and database errors (with the SQL state
 * and vendor error code). Without a display the text goes to standard error.
 */
public class MessageDialog {

    private static final String TITLE = "JChemManager";

    private MessageDialog() {
    }

    public static void showMessage(Component parent, String message) {
        show(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows the error's message, or its class name if it has none. */
    public static void showErrorMessage(Component parent, Throwable error) {
        String msg = error.getMessage();
        // A blank message is replaced by the class name as well.
        if (msg == null || msg.trim().length() == 0) {
            msg = error.getClass().getName();
        }
        show(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /** Shows every exception of the chain with its SQL state and error code. */
    public static void showSQLMessage(Component parent, SQLException error) {
        StringBuilder sb = new StringBuilder();
        // This follows the getNextException chain, not getCause.
        for (SQLException e = error; e != null; e = e.getNextException()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            if (e.getSQLState() != null) {
                sb.append("\nSQL state: ").append(e.getSQLState());
            }
            // A zero error code is left out.
            if (e.getErrorCode() != 0) {
                sb.append("\nError code: ").append(e.getErrorCode());
            }
        }
        show(parent, sb.toString(), "Database error", JOptionPane.ERROR_MESSAGE);
    }

    private static void show(Component parent, String message, String kind, int type) {
        // Without a display the text goes to standard error, prefixed by its kind, e.g. "Error:
        // ...".
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(kind + ": " + message);
        } else {
            JOptionPane.showMessageDialog(parent, message, TITLE + " - " + kind, type);
        }
    }
}
