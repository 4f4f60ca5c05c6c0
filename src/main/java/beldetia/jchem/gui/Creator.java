/*
 * Runs the create-table flow for the given frame and connection. It shows TableCreateDialog, stops
 * on cancel or an empty name, and checks whether the table already exists. If it does not, it
 * generates the CREATE TABLE SQL and shows it in SQLStatementDialog for editing. When the user
 * confirms, it creates the table while showing a wait cursor. SQL errors and any other Throwable
 * are reported to the user in dialogs instead of being thrown.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.awt.Frame;
import java.sql.SQLException;
import java.sql.Statement;

public class Creator implements Runnable {
    Frame parent;
    ConnectionHandler conh;

    public Creator(Frame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    @Override
    public void run() {
        try {
            TableCreateDialog tcDialog = new TableCreateDialog(parent, true, conh);
            tcDialog.setVisible(true);
            StructureTableOptions options = tcDialog.getData();
            // A null result means the create dialog was cancelled.
            if (options == null) {
                return;
            }
            if (options.getName().equals("")) {
                MessageDialog.showMessage(parent, "Empty name");
                return;
            }
            // Probes for the table with a query whose condition is always false, so no rows are
            // read. Any SQLException, not only a missing table, is treated as "does not exist".
            boolean exists = true;
            try {
                Statement stmt = conh.getConnection().createStatement();
                try {
                    stmt.execute("SELECT * FROM " + options.getName() + " WHERE 1=2");
                } finally {
                    // Closed in finally so the statement is released even when the probe throws.
                    stmt.close();
                }
            } catch (SQLException e) {
                exists = false;
            }
            if (!exists) {
                SQLStatementDialog sqlDialog = new SQLStatementDialog(parent);
                DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
                String sqlCreateTable = TableInfo.createCreateTableStatement(conh, options, dbOptions);
                sqlDialog.setData("Create Table SQL", sqlCreateTable);
                sqlDialog.setVisible(true);
                // The user may edit the SQL here; a null result means cancel, and then no table is
                // created.
                sqlCreateTable = sqlDialog.getData();
                // The Chemical Terms column settings from the SQL dialog are copied onto the
                // options before createTable, which receives them.
                options.setChemTermColsConfig(sqlDialog.getChemTermColsCfg());

                if (sqlCreateTable != null) {
                    Cursor prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        TableInfo.createTable(conh, options, sqlCreateTable);
                    } finally {
                        // Restoring the cursor in finally keeps the wait cursor from staying if
                        // createTable throws.
                        parent.setCursor(prevCursor);
                    }
                    MessageDialog.showMessage(parent,
                        "Table " + options.getName() + " is created successfully.\n" +
                        "If necessary, please grant rights for users " +
                        "to access it.\n" + 
                        "Note: You can add custom columns and Chemical " + 
                        "Terms\nexpressions using the Modify pane.");
                }
            } else {
                MessageDialog.showMessage(parent, 
                    "Table already exists in the database");
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
    }
}
