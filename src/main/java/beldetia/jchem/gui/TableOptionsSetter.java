/*
 * Runs the table-options workflow for structure tables: it reads each structure table's
 * absolute-stereo, duplicate-filtering, tautomer-filtering and standardizer settings, shows them
 * in a dialog, and applies what the user changed. The settings are loaded into a TableSettings and
 * deep-copied as a baseline, and the dialog edits the working copy. getChanges diffs the two into
 * a list of changed tables and a list of tables needing recalculation. After a confirmation,
 * applyChanges writes option changes through DatabaseProperties and recalculates the marked tables
 * through UpdateHandler. The frame's menu bar stays disabled while run() works and is re-enabled
 * in its finally block.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds the frame, connection and remembered dialog settings that run() and its helpers share;
 * settings both seeds the dialog and receives its saved state.
 */
public class TableOptionsSetter implements Runnable {
    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;

    public TableOptionsSetter(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    public void run()  {
        // Re-enabled by the outer finally block, which also covers the early returns below.
        parent.getJMenuBar().setEnabled(false);
        try {
            Cursor prevCursor = parent.getCursor();
            // The wait cursor covers only the table-name query; the inner finally restores the
            // previous cursor even if the query throws.
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            Vector<String> tables;
            try {
                tables = new DatabaseProperties(conh, false).getStructureTableNames();
            } finally {
                parent.setCursor(prevCursor);
            }
            
            // With no structure tables there is nothing to configure, so the workflow ends after a
            // message.
            if (tables.size() == 0) {
                MessageDialog.showMessage(parent, "There are no structure tables in the database.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }
            
            TransferDialogData tdd = selectTableAndOptions(tables);
            // A null result from the dialog ends the run with nothing changed or saved.
            if (tdd == null) {
                return;
            }
            
            List<String> changedTables = new ArrayList<String>();
            List<String> tablesToRegenerate = new ArrayList<String>();
            // Fills both lists; every table in tablesToRegenerate is also in changedTables.
            getChanges(tdd, changedTables, tablesToRegenerate);
            if (changedTables.size() == 0) {
                return;
            }

            // Example: 3 changed tables, 1 of them needing recalculation, gives "Number of tables
            // affected: 3", then "Tables need recalculation: 1" with the timing warning, then
            // "Continue ?".
            String msg = "Number of tables affected: " + changedTables.size();

            if (tablesToRegenerate.size() > 0) {
                msg += "\n\nTables need recalculation: " + tablesToRegenerate.size();
                msg += "\nRecalculation can take considerable amount of time depending on the size of the tables.";
            }
            msg += "\n\n Continue ?";

            // Only the No button stops here; any other result, including closing the dialog, goes
            // on to apply the changes.
            if (JOptionPane.showConfirmDialog(parent, msg,
                    "", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                return;
            }

            applyChanges(conh, tdd, parent, changedTables, tablesToRegenerate);

        } catch (SQLException ex) {
            // SQL failures get the SQL-specific message; any other Throwable is shown as a general
            // error below.
            MessageDialog.showSQLMessage(parent, ex);    
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /**
     * Diffs baseline and edited settings table by table. Any differing option marks a table
     * changed, and a differing standardizer config or tautomer filter also marks it for
     * regeneration. Example: toggling only duplicate filtering on table T adds T to changedList
     * alone; also changing T's standardizer adds T to both lists.
     */
    private void getChanges(TransferDialogData tdd, List<String> changedList, List<String> regenerateList) {
        Vector<String> tables = tdd.tables;
        TableSettings oldSettings = tdd.oldTableSettings;
        TableSettings newSettings = tdd.tableSettings;
        for (int x = 0; x < tables.size(); x++) {
            String table = tables.get(x);
            boolean changed = false;
            boolean needsRegeneration = false;
            if (oldSettings.getAbsoluteStereoFlag(table) != newSettings.getAbsoluteStereoFlag(table)) {
                changed = true;
            }
            // Null-aware comparison, so a config going from null to a value, or back, counts as a
            // change.
            if (!equalStrings(oldSettings.getStandardization(table), newSettings.getStandardization(table))) {
                changed = true;
                needsRegeneration = true;
            }
            if (oldSettings.getDuplicateFiltering(table) != newSettings.getDuplicateFiltering(table)) {
                changed = true;
            }
            if (oldSettings.getTautomerDuplicateFiltering(table) != newSettings.getTautomerDuplicateFiltering(table)) {
                changed = true;
                needsRegeneration = true;
            }
            if (changed) {
                changedList.add(table);
            }
            if (needsRegeneration) {
                regenerateList.add(table);
            }
        }
    }

    /**
     * Two nulls are equal, null versus non-null is unequal, otherwise String.equals decides.
     */
    private static boolean equalStrings(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Processes changedTables in list order, one progress reporter per table, and stops at the
     * first cancelled recalculation. parent may be null, in which case cursor, enable and menu-bar
     * handling are skipped. Errors are reported in a dialog rather than thrown.
     */
    public static void applyChanges(ConnectionHandler conh, TransferDialogData tdd,
            JFrame parent, List<String> changedTables, List<String> tablesToRegenerate) {

        try {
            TableSettings oldSettings = tdd.oldTableSettings;
            TableSettings newSettings = tdd.tableSettings;

            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            for (int x = 0; x < changedTables.size(); x++) {
                String tableName = changedTables.get(x);
                boolean oldAbsStereo = oldSettings.getAbsoluteStereoFlag(tableName);
                boolean newAbsStereo = newSettings.getAbsoluteStereoFlag(tableName);
                // Written at once, before any recalculation, and left in place even if that
                // recalculation is later cancelled.
                if (oldAbsStereo != newAbsStereo) {
                    dbProp.setAbsoluteStereoOption(tableName, newAbsStereo);
                }

                // Boxed so null can mean unchanged; only a non-null value is written after
                // recalculation.
                Boolean duplicateFiltering = null;
                boolean oldDuplicateFiltering = oldSettings.getDuplicateFiltering(tableName);
                boolean newDuplicateFiltering = newSettings.getDuplicateFiltering(tableName);
                if (oldDuplicateFiltering != newDuplicateFiltering) {
                    duplicateFiltering = newDuplicateFiltering;
                }
                
                // Null when unchanged; passed to recalculateTable as is.
                Boolean tautomerFiltering = null;
                boolean oldTautomerFiltering = oldSettings.getTautomerDuplicateFiltering(tableName);
                boolean newTautomerFiltering = newSettings.getTautomerDuplicateFiltering(tableName);
                if (oldTautomerFiltering != newTautomerFiltering) {
                    tautomerFiltering = newTautomerFiltering;
                }
                
                boolean changeStandardization = false;
                String oldStdConfig = oldSettings.getStandardization(tableName);
                String newStdConfig = newSettings.getStandardization(tableName);

                // The flag travels with newStdConfig to recalculateTable.
                if (!equalStrings(oldStdConfig, newStdConfig)) {
                    changeStandardization = true;
                }
                
                // A fresh reporter per table; it is closed in the finally block whatever happens.
                ProgressReporter m = new ProgressReporter(
                        parent, "Recalculating " + tableName + " ...",
                        "Molecule: ", true, 1L, 1L);
                Cursor prevCursor = null;
                // The whole frame is disabled during recalculation, and the finally block restores
                // cursor and enabled state even when the recalculation throws.
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                boolean canceled = false;
                try {
                    // Only tables marked in getChanges are recalculated; other changed tables just
                    // get their option writes.
                    if (tablesToRegenerate.contains(tableName)) {
                        UpdateHandler.recalculateTable(conh, tableName, 
                                changeStandardization, newStdConfig, 
                                null, tautomerFiltering,
                                m);
                    }
                    // Runs after recalculation, so an exception from recalculateTable leaves this
                    // option unwritten.
                    if (duplicateFiltering != null) {
                        dbProp.setDuplicateFilteringOption(tableName, duplicateFiltering);
                    }
                    // Cancellation is checked after both steps, so the duplicate-filtering option
                    // has already been written for this table.
                    if (m.isCanceled()) {
                        canceled = true;
                    }
                } finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                // Returning skips the remaining tables, while tables processed earlier keep their
                // changes.
                if (canceled) {
                    MessageDialog.showMessage(parent, "Recalculation cancelled");
                    return;
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);    
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    /**
     * Reads each table's current options from the database into a new TableSettings; an
     * SQLException on any table aborts the whole read. A new DatabaseProperties is created for
     * each table.
     */
    private TableSettings getTableSettings(Vector<String> tables) throws SQLException {
        TableSettings tableSettings = new TableSettings();
        for (int x = 0; x < tables.size(); x++) {
            String tableName = tables.get(x);
            TableSetting ts = new TableSetting();

            ts.absoluteStereo = TableInfo.isAbsoluteStereo(conh, tableName);
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            ts.tautomerDuplicateFiltering = dbProp.isTautomerDuplicateFilteringEnabled(tableName);
            boolean dfOption = false;
            // Both branches store the option value read from the database.
            if (dfOption = dbProp.isDuplicateFilteringOption(tableName)) {
                ts.duplicateFiltering = dfOption;
            } else {
                ts.duplicateFiltering = false;
            }
            ts.stdConfig = TableInfo.getStandardizerConfig(conh, tableName);
            tableSettings.addTable(tableName, ts);
        }
        return tableSettings;
    }

    private TransferDialogData selectTableAndOptions(Vector<String> tables) throws SQLException {
        // dialog type 4: table options
        TransferDialogData tdd = TransferDialogData.getFromSettings(
                settings, 4);

        tdd.tables = tables;
        tdd.tableSettings = getTableSettings(tables);
        // Deep copy, so the dialog's edits to tableSettings leave this baseline intact for
        // getChanges and applyChanges to compare against.
        tdd.oldTableSettings = tdd.tableSettings.clone();

        TransferDialog d = new TransferDialog(parent, 4, conh);
        d.setData(tdd);
        d.setVisible(true);
        // Whatever the dialog holds after it closes replaces tdd; only a non-null result is
        // written back to settings.
        tdd = d.getData();
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
}
