/*
 * Deletes rows from a chosen structure table, or drops the whole table, after asking the user to
 * confirm. While it runs, the frame's menu bar is disabled and then re-enabled in finally. It
 * loads the structure table names under a wait cursor and lets the user pick a table and options
 * in TransferDialog. It builds a yes/no question from those choices and, on Yes, calls
 * TableInfo.deleteTable or UpdateHandler.deleteRows. Errors are shown in dialogs.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Deletor implements Runnable {
    private JFrame parent;
    private ConnectionHandler conh;
    /**
     * Holds the values the dialog starts with and is updated with the user's last choices.
     */
    private Properties settings;

    public Deletor(JFrame parent, ConnectionHandler conh,
                   Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {

            Vector<String> tables;
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                // DatabaseProperties is read here only to list the structure table names.
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                tables = 
                    dbProp.getStructureTableNames();
            } finally {
                parent.setCursor(prevCursor);
            }

            TransferDialogData tdd;
            // Null means the selection dialog was cancelled, so nothing is asked or changed.
            if ((tdd = selectTable(tables)) != null) {
                String questionText;
                if (!tdd.isDrop) {
                    questionText = "Are you sure you want to delete " +
                                   "rows from table " + tdd.selectedTable + "?";
                    // The WHERE text is shown in the question so the user sees which rows will be
                    // deleted; an empty text means every row.
                    if (!tdd.deleteWhereString.equals("")) {
                        questionText += "\n (WHERE " + tdd.deleteWhereString + ")";
                    }
                } else {
                    questionText = "Are you sure that you want to remove " + 
                                   tdd.selectedTable + "?";
                }
                boolean confirmed =
                    (JOptionPane.showConfirmDialog(parent, questionText, "",
                                                  JOptionPane.YES_NO_OPTION) == 
                     JOptionPane.YES_OPTION);
                // Nothing runs unless the user answers Yes; No or closing the confirm box leaves
                // the table unchanged.
                if (confirmed) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        if (tdd.isDrop) {
                            TableInfo.deleteTable(conh, tdd.selectedTable);
                        } else {
                            // Starts empty so deleteRows gets no condition and removes all rows;
                            // otherwise it gets " WHERE " plus the user's text, for example "
                            // WHERE id > 10".
                            String where = "";
                            if (!tdd.deleteWhereString.equals("")) {
                                where += " WHERE " + tdd.deleteWhereString;
                            }
                            UpdateHandler.deleteRows(conh, tdd.selectedTable,
                                                     where);
                        }
                    } finally {
                        parent.setCursor(prevCursor);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            // Runs on every path, including errors and cancel, so the menu bar is never left
            // disabled.
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /**
     * Pre-fills the dialog from the saved settings, sets the fresh table list, and shows it
     * modally. It returns the user's choices, or null on cancel. The same value 2 is passed to
     * both the settings reader and the dialog.
     */
    private TransferDialogData selectTable(Vector<String> tables) {
        TransferDialogData tdd =
            TransferDialogData.getFromSettings(settings, 2);
        // Replaces any table list from the settings with the one just read from the database.
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 2);
        d.setData(tdd);
        d.setVisible(true);
        tdd = d.getData();
        if (tdd != null) {
            // Saved only when not cancelled, so the next run opens with these choices.
            tdd.save(settings);
        }
        return tdd;
    }
}
