/*
 * Runs one export from a database structure table to a file, as a Runnable. It reads the structure
 * table names, asks for the file and table, then asks for the fields and condition through
 * ExportOptionsDialog and confirms any overwrite. It then writes rows one at a time through
 * SQLToFileHandler while a progress dialog runs. Cancelling at any step returns early, and the
 * menu bar, disabled for the whole run, is re-enabled in the outer finally.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SQLToFileHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Exporter implements Runnable {

  private JFrame parent;

  private Connection con;

  private ConnectionHandler conh;

  private Properties settings;

  public Exporter(JFrame parent, ConnectionHandler conh, Properties settings) {
    this.parent = parent;
    this.conh = conh;
    // The connection is taken once here and reused for the row count.
    this.con = conh.getConnection();
    this.settings = settings;
  }

  @Override
  public void run() {
    parent.getJMenuBar().setEnabled(false);
    try {
      // collect the structure tables
      Vector<String> tables;
      Cursor prevCursor = parent.getCursor();
      parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      try {
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        tables = dp.getStructureTableNames();
      } finally {
        // The cursor is restored even if reading the table names fails.
        parent.setCursor(prevCursor);
      }

      // select file and table
      TransferDialogData tdd;
      if ((tdd = selectFileAndTable(tables)) == null) {
        return;
      }

      // select fields and conditions
      TableInfo tableFields = TableInfo.getTableInfo(
          conh,
          settings,
          tdd.selectedTable);
      // The format number comes from the file name, and ExportOptionsDialog uses it to decide
      // whether field columns can be chosen.
      int format = FileInfo.getFormat(tdd.fileName);
      String conditions = "";
      ExportOptionsDialog eod = new ExportOptionsDialog(parent, "Fields to export",
          true, tableFields, format);
      eod.setBounds(10, 10, 500, 400);
      eod.setVisible(true);
      if (eod.okPressed()) {
        conditions = eod.getConditions();
        // The return value is unused because getFields rewrites tableFields in place.
        eod.getFields(tableFields);
      } else {
        return;
      }
      tableFields.autoConnectFieldsForExport();

      // check if file exists and if the user wants to overwrite it
      File file;
      if ((file = new File(tdd.fileName)).exists()) {
        if (JOptionPane.showConfirmDialog(
            parent,
            tdd.fileName + " exists. "
                + "Are you sure that you want to replace it?", "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          return;
        }
      }

      // create file stream
      try (OutputStream os = new FileOutputStream(file)) {
        int rowCount = DBUtil.getRowCount(con, tdd.selectedTable);
        // show progress dialog
        ProgressReporter rep = new ProgressReporter(
            parent,
            "Exporting...",
            "Molecule: ",
            true,
            1,
            rowCount);
        SQLToFileHandler handler = new SQLToFileHandler(
            conh,
            tdd.selectedTable,
            os,
            tableFields,
            format,
            conditions,
            null,
            null, null, null);
        prevCursor = parent.getCursor();
        parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        parent.setEnabled(false);
        // i runs one ahead of the rows written, so the final message shows i - 1. The progress
        // dialog's cancel is checked before each write and ends the loop with the count so far.
        int i = 1;
        try {
          rep.setMaximum(rowCount);
          final String notePrefix = "Molecule count: ";
          while (!rep.isCanceled() && handler.writeNext()) {
            // Updates the display for each of the first ten rows and then only for every tenth
            // row: 1..10, 20, 30 and so on.
            if (i <= 10 || i % 10 == 0) {
              rep.setProgress(i);
              rep.setNote(notePrefix + i);
            }
            i++;
          }
        } finally {
          // The frame is restored and the handler closed before try-with-resources closes the
          // output stream.
          parent.setCursor(prevCursor);
          parent.setEnabled(true);
          parent.toFront();
          rep.close();
          handler.close();
        }
        MessageDialog.showMessage(parent, "Number of exported molecules: " + (i - 1));
      }
    } catch (SQLException ex) {
      MessageDialog.showSQLMessage(parent, ex);
    } catch (InterruptedIOException ex) {
      MessageDialog.showMessage(parent, "File export cancelled");
    } catch (Throwable ex) {
      MessageDialog.showErrorMessage(parent, ex);
    } finally {
      parent.getJMenuBar().setEnabled(true);
    }
  }

  /**
   * Pre-fills the transfer dialog from saved settings plus the current table names. The result is
   * saved back only when the dialog returns data; a null result tells run to stop.
   */
  private TransferDialogData selectFileAndTable(final Vector<String> tables) {
    TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 1);
    tdd.tables = tables;
    TransferDialog d = new TransferDialog(parent, 1);
    d.setData(tdd);
    d.setVisible(true);
    tdd = d.getData();
    if (tdd != null) {
      tdd.save(settings);
    }
    return tdd;
  }

}
