/*
 * Runs one round of option editing: it reads the current DatabaseOptions from the database, shows
 * them in a modal OptionsDialog, and saves the dialog's result back through the same connection
 * when one is returned. It returns the saved options, null if the user cancelled, or on an error
 * whatever value was held when the exception was thrown, after reporting the error in a message
 * dialog.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.Frame;
import java.sql.SQLException;

/** Reads, displays and saves options */
public class OptionsHandler {

    ConnectionHandler conh;
    Frame parent;

    public OptionsHandler(Frame parent, ConnectionHandler conh) {
        this.conh = conh;
        this.parent = parent;
    }

    public DatabaseOptions go() {
        DatabaseOptions dbOptions = null;
        try {
            dbOptions = DatabaseOptions.getFromDatabase(conh);
            OptionsDialog dialog = new OptionsDialog(parent, true, conh);
            dialog.setData(dbOptions);
            // The dialog is built modal, so this call blocks until OK or Cancel hides it, and
            // getData then reads the final state.
            dialog.setVisible(true);
            dbOptions = dialog.getData();
            if (dbOptions != null) {
                dbOptions.save(conh);
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        return dbOptions;
    }

}
