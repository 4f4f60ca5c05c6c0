/*
 * Drives recalculation of JChem structure tables from the main window. run disables the menu bar,
 * reads the structure table names under a wait cursor, and asks through a TransferDialog which
 * table and which kinds of data to recalculate, saving that choice to the settings. It merges the
 * Chemical Terms and table-data options into a single full recalculation, asks for confirmation,
 * and then calls one static worker for each selected option. Each worker shows a ProgressReporter,
 * disables the parent while UpdateHandler runs, stops at the first cancel, and reports the
 * outcome; every worker and run re-enable the menu bar in a finally block.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Regenerator implements Runnable {

    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;

    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    @Override
    public void run() {
        // Keeps the menu disabled for the whole run; the finally at the end re-enables it on every
        // exit path, including the early returns.
        parent.getJMenuBar().setEnabled(false);
        try {
            Vector<String> tables;
            {
                // The cursor is restored in a finally block so a failing table query does not
                // leave the wait cursor on.
                Cursor prevCursor = parent.getCursor();
                parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    tables = new DatabaseProperties(conh, false).getStructureTableNames();
                } finally {
                    parent.setCursor(prevCursor);
                }
            }
            if (tables.size() == 0) {
                MessageDialog.showMessage(parent, "No tables to recalculate.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }

            TransferDialogData tdd;
            // null means the selection dialog was cancelled; the outer finally still re-enables
            // the menu bar.
            if ((tdd = selectTable(tables)) == null) {
                return;
            }

            StringBuffer msg = new StringBuffer();
            ArrayList<String> tableNames = new ArrayList<String>();
            if (tdd.regenerateAll) {
                tableNames.addAll(tables);
            } else {
                tableNames.add(tdd.selectedTable);
            }
            int count = tableNames.size();
            // The static workers take an array, so the chosen names are copied into one.
            String[] tableList = new String[count];
            for (int i = 0; i < count; i++) {
                tableList[i] = tableNames.get(i);
            }
            //If both Chemical Terms and table data recalculation are requested,
            //they are merged into a single full recalculation (key 0)
            Boolean isCTNeeded = tdd.regenerationOptions.get(1);
            Boolean isWithoutCTNeeded = tdd.regenerationOptions.get(2);
            // For example, {1: true, 2: true, 3: true} becomes {3: true, 0: true}.
            if (isCTNeeded != null && isCTNeeded && isWithoutCTNeeded != null && isWithoutCTNeeded) {
                tdd.regenerationOptions.remove(Integer.valueOf(1));
                tdd.regenerationOptions.remove(Integer.valueOf(2));
                tdd.regenerationOptions.put(0, true);
            }
            
            if (tdd.regenerateAll) {
                msg.append("Are you sure you want to recalculate the following data for all tables?\n\n");
            } else {
                msg.append("Are you sure you want to recalculate the following data for table '" + tdd.selectedTable + "'?\n\n");
            }
            int i = 1;
            for (Integer key : tdd.regenerationOptions.keySet()) {
                Boolean value = tdd.regenerationOptions.get(key);
                if (value != null && value) {
                    if (key == 1) {
                        msg.append(i + ". Chemical Terms\n");
                    } else if (key == 0) {
                        msg.append(i + ". JChem table data\n");
                        i++;
                        msg.append(i + ". Chemical Terms\n");
                    } else if (key == 2) {
                        msg.append(i + ". JChem table data\n");
                    } else if (key == 3) {
                        msg.append(i + ". Molecular descriptors\n");
                    }
                    i++;
                }
            }
            msg.append("\n");
            if (i == 1) {
                MessageDialog.showMessage(parent, "No options selected.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }
            // Any answer other than Yes, including closing the confirmation, returns without
            // recalculating.
            if (JOptionPane.showConfirmDialog(parent, msg, "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            // Uses the same key-to-work mapping as the message loop; keys other than 0 to 3 are
            // ignored in both loops.
            for (Integer key : tdd.regenerationOptions.keySet()) {
                Boolean value = tdd.regenerationOptions.get(key);
                if (value != null && value) {
                    if (key == 1) {
                        regenerateCTColumns(tableList, conh, parent);
                    } else if (key == 0) {
                        regenerateTables(tableList, conh, parent, true);
                    } else if (key == 2) {
                        regenerateTables(tableList, conh, parent, false);
                    } else if (key == 3) {
                        // Passing null asks for descriptors of all tables when "all tables" was
                        // chosen.
                        regenerateMDTables(tdd.regenerateAll ? null : tdd.selectedTable, conh, parent);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /** Recalculates the table data for an array of tables
     * @param tableNames The array of table names to recalculate
     * @param conh The connection handler
     * @param parent The parent (to put the progress window over, can be null)
     * @param chemTermCalcNeeded If true, Chemical Terms are recalculated too
     */
    public static void regenerateTables(final String[] tableNames, final ConnectionHandler conh, final JFrame parent, boolean chemTermCalcNeeded) {
        try {
            ProgressReporter progress;
            // Latched to true once a table's progress window reports a cancel.
            final boolean[] canceled = {false};
            boolean success = true;          
            Cursor prevCursor;
            tablesLoop:
            for (int x = 0; x < tableNames.length; ++x) {
                String tableName = tableNames[x];
                // A new reporter is created for each table and closed in the finally block below.
                progress = new ProgressReporter(parent, "Recalculating " + tableName + " ...", "Molecule: ", true, 1, 1);
                prevCursor = null;
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // The parent is disabled only while a table is processed and is re-enabled in
                    // the finally block, even if UpdateHandler throws.
                    parent.setEnabled(false);
                }
                try {
                    if (chemTermCalcNeeded) {
                        // chemTermCalcNeeded picks the full recalculation that includes Chemical
                        // Terms; a false result only marks the run as failed, and the loop moves
                        // on to the next table.
                        if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, progress)) {
                            success = false;
                        }
                    }else {
                        if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, progress)) {
                            success = false;
                        }
                    }
                    // Read before progress.close(), which later clears the pane and would make
                    // isCanceled return false.
                    if (progress.isCanceled()) {
                        canceled[0] = true;
                    }
                } finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    progress.close();
                }
                // A cancel stops the remaining tables; the message also says whether earlier
                // tables reported errors.
                if (canceled[0]) {
                    if (success) {
                        MessageDialog.showMessage(parent, "Recalculation cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Recalculation cancelled. Please, check the console output because errors have occured during regeneration");
                    }
                    break tablesLoop;
                }
            }
            // The summary is shown only when nothing was cancelled, and reports failure if any
            // table returned false.
            if (!canceled[0]) {
                if (success) {
                    MessageDialog.showMessage(parent, "JChem tables have been recalculated successfully");
                } else {
                    MessageDialog.showMessage(parent, "Errors have occurred during recalculation, please, check the console output for details");
                }
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }
    /**
     * Recalculates the Chemical Terms columns of an array of tables.
     *
     * @param tableNames The array of table names to recalculate
     * @param conh The connection handler
     * @param parent The parent (to put the progress window over, can be null)
     */
    public static void regenerateCTColumns(final String[] tableNames, final ConnectionHandler conh, final JFrame parent) {
        try {
            final boolean[] canceled = {false};
            boolean success = true;
            ProgressReporter progress;
            // One DatabaseProperties instance supplies the Chemical Terms columns for every table
            // in the loop.
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            Cursor prevCursor;
            String[] columns;
            tablesLoop:
            for (int i = 0; i < tableNames.length; i++) {
                String tableName = tableNames[i];
                progress = new ProgressReporter(parent, "Recalculating Chemical Terms in " + tableName + " ...", "Molecule: ", true, 1, 1);
                prevCursor = null;
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                columns = dbProp.getChemTermColumns(tableName);
                try {
                    // A table with no Chemical Terms columns is skipped and still counts as a
                    // success.
                    if (columns.length > 0) {
                        if (!UpdateHandler.recalculateCTColumns(conh, tableName, columns, progress)) {
                            success = false;
                        }
                    }
                    if (progress.isCanceled()) {
                        canceled[0] = true;
                    }
                } finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    progress.close();
                }
                if (canceled[0]) {
                    if (success) {
                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled. Please, check the console output because errors have occured during recalculation");
                    }
                    break tablesLoop;
                }
            }
            if (!canceled[0]) {
                if (success) {
                    MessageDialog.showMessage(parent, "Chemical Terms have been recalculated successfully");
                } else {
                    MessageDialog.showMessage(parent, "Errors have occurred during Chemical Terms recalculation, please, check the console output for details");
                }
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }

    }

    /** Recalculates molecular descriptors
     *
     * @param tableName The name of the table to recalculate (null means all tables)
     * @param conh The connection handler
     * @param parent The parent (to put the progress window over, can be null)
     */
    public static void regenerateMDTables(final String tableName, final ConnectionHandler conh, final JFrame parent) {
        try {
            final boolean[] canceled = {false};
            boolean success = true;
            // One reporter covers the whole call; a null tableName selects every table and gives
            // the shorter title.
            ProgressReporter progress = new ProgressReporter(parent, "Recalculating Molecular Descriptors " + (tableName == null ? "..." : "for " + tableName + " ..."), "Molecule: ", true, 1, 1);
            Cursor prevCursor = null;
            if (parent != null) {
                prevCursor = parent.getCursor();
                parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                parent.setEnabled(false);
            }
            try {
                if (!UpdateHandler.recalculateMDTables(conh, tableName, progress)) {
                    success = false;
                }
                if (progress.isCanceled()) {
                    canceled[0] = true;
                }
            } finally {
                if (parent != null) {
                    parent.setCursor(prevCursor);
                    parent.setEnabled(true);
                }
                progress.close();
            }
            // Unlike the table workers, the cancel and success messages are chosen here without a
            // loop, since there is a single UpdateHandler call.
            if (canceled[0]) {
                if (success) {
                    MessageDialog.showMessage(parent, "Molecular Descriptor recalculation cancelled");
                } else {
                    MessageDialog.showMessage(parent, "Molecular Descriptor recalculation cancelled. Please, check the console output because errors have occured during recalculation");
                }
            } else {
                if (success) {
                    MessageDialog.showMessage(parent, "Molecular Descriptors have been recalculated successfully");
                } else {
                    MessageDialog.showMessage(parent, "Errors have occurred during Molecular Descriptor recalculation, please, check the console output for details");
                }
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    private TransferDialogData selectTable(Vector<String> tables) {
        // Starts from the choices last saved in the settings and then fills in the current table
        // list.
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 3);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 3, conh);
        d.setData(tdd);
        d.setVisible(true);
        // Read right after setVisible(true) returns; the result is written back to the settings
        // only when it is not null, so a cancelled dialog keeps the previously saved choices.
        tdd = d.getData();
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }

}
