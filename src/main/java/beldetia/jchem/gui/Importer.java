/*
 * Runs one interactive import of a file into a chosen structure table, usually on a background
 * thread since it blocks on dialogs and file reads. It lists the structure tables, lets the user
 * pick a file and table, reads the file once to learn its format and field names, optionally lets
 * the user link file fields to table fields, then reopens the file and hands everything to
 * FileToSQLHandler. The Properties object is shared with the dialogs and the table info, which
 * load defaults from it and save choices back into it. Every outcome, including errors and
 * cancellation, ends in a message dialog, and the menu bar is disabled for the whole run.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FileToSQLHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

public class Importer implements Runnable
{
	private final JFrame parent;
	private final ConnectionHandler conh;
	private final Properties settings;
	
	public Importer(JFrame parent, ConnectionHandler conh, Properties settings)
	{
		this.parent		= parent;
		this.conh		= conh;
		this.settings	= settings;
	}
	
	/**
	 * Pre-fills the links from the file names and settings, puts non-"cd_" fields first, and shows
	 * the linking dialog; the links are saved to settings and the table info returned only when
	 * the dialog hands back a model, otherwise null tells run to stop.
	 */
	private TableInfo connectFieldNames(TableInfo fields, List<String> fieldNames)
	{
		fields.autoConnectFieldsForImport(fieldNames, settings);
		FieldConnectDialog fcd = new FieldConnectDialog(parent);
		FieldConnectTableModel model = new FieldConnectTableModel(fields);
		model.setOrder();
		fcd.setModel(model, fieldNames);
		
		fcd.setVisible(true);

		if ((model = fcd.getModel()) != null) {
			fields.save(settings);
			return fields;
		} else {
			return null;
		}
	}
	
	@Override
	public void run()
	{
		parent.getJMenuBar().setEnabled(false);
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh, false);
			
			// List table names
			Cursor prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			Vector<String> tables;
			try {
				DatabaseProperties dbProperties = new DatabaseProperties(conh, false);
				tables = dbProperties.getStructureTableNames();
			} finally {
				parent.setCursor(prevCursor);
			}

			// Select file and table
			TransferDialogData tdd;
			// A null result means the user dismissed the dialog, so nothing is imported.
			if ((tdd = selectFileAndTable(tables)) == null) {
				return;
			}

			// Collect field names
			File file = new File(tdd.fileName);
			// File.length gives 0 for a missing file, and the catch also turns any exception into
			// 0, so the progress display may have no total.
			long fileSize = getFileSize(file);
			ProgressReporterInputStream pris = new ProgressReporterInputStream(parent, "Collecting field names from "+file.getName(), tdd.numberOfRecords <= 0, new FileInputStream(file), fileSize);
			TableInfo tableFields;
			FileInfo fileInfo;
			try {
				ProgressReporter rep = pris.getProgressReporter();
				prevCursor = parent.getCursor();
				parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					tableFields = TableInfo.getTableInfo(conh, settings, tdd.selectedTable);
					fileInfo = ImportFileHandler.collectFileInfo(pris, rep, tdd.numberOfRecords, tdd.fileName);
				} finally {
					parent.setCursor(prevCursor);
				}
			} finally {
				pris.close();
			}
			int format = fileInfo.getFormat();
			// Fields whose names start with "cd_" are dropped; the index is stepped back after
			// each removal so the element that slid into that slot is checked too, e.g. cd_id,
			// cd_structure, name leaves only name.
			List<String> additionalFields = DatabaseTools.getFieldNames(conh, tdd.selectedTable, null);
			for (int i=0; i < additionalFields.size(); i++) {
				if (additionalFields.get(i).toLowerCase().startsWith("cd_")) {
					additionalFields.remove(i);
					i--;
				}
			}
				
			// Connect field names
			if (((format == 2	|| 
				  format == 5	||
				  format == 6	||
				  format == 3 	||
				  format == 12	||
				  format == 11	||
				  format == 13) 	&& 
				  (fileInfo.getFieldNames().size() > 0 || additionalFields.size() > 0)) ||
				 ((format == 7	||
				   format == 1 ||
				   format == 8) && 
				   additionalFields.size() > 0)) {
				tableFields = connectFieldNames(tableFields, fileInfo.getFieldNames());
			} else {
				tableFields.autoConnectFieldsForImport(fileInfo.getFieldNames(), new Properties());
			}
			// Null here only comes from connectFieldNames when the user cancels linking.
			if (tableFields == null) {
				return;
			}
			
			// Import
			file = new File(tdd.fileName);
			pris = new ProgressReporterInputStream(parent, "Importing "+file.getName(), true, new FileInputStream(file), fileSize);
			ProgressReporter rep = pris.getProgressReporter();
			prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			parent.setEnabled(false);
			FileToSQLHandler handler = new FileToSQLHandler(conh, tdd.selectedTable);
			handler.setInfoStream(System.err);
			long startTime = System.currentTimeMillis();
			int duplicateFilteringOption = 0;
			try {
				DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
				
				// Molecule-name removal is decided by tableFields.removeMolNameField(), called as
				// this argument is built; the last file-related arguments are fixed values.
				handler.importFile(pris, rep, dbOptions, tableFields, format, fileInfo, tdd.isHaltAtError, duplicateFilteringOption, tdd.setChiralFlag, tdd.allowEmptyStructures, false, false, null, false, false, false, tableFields.removeMolNameField(), false);

			} finally {
				// Runs even when importFile throws, so the window is restored and a report is
				// shown for a partial import; the cancel flag is read before the stream is closed.
				parent.setCursor(prevCursor);
				parent.setEnabled(true);
				parent.toFront();
				boolean canceled = rep.isCanceled();
				pris.close();

				// Report
				long time = System.currentTimeMillis() - startTime;
				int imported = handler.getImported();
				int processed = handler.getProcessed();
				int duplicates = handler.getDuplicates();
				int empties = handler.getEmpty();

				String results = "";
				if (canceled) results = results+"File import was canceled"+"\n";
				results += "Total number of processed molecules: " + processed +"\n";
				if (dbProp.isDuplicateFilteringOption(tdd.selectedTable)) {
					results += "Not imported (duplicates): " + duplicates + "\n";
				}
				if (!tdd.allowEmptyStructures) {
					results += "Not imported (empty): " + empties + "\n";
				}
				// Errors are whatever remains after the other counts, e.g. 100 processed, 5
				// duplicates, 3 empty and 90 imported give 2; duplicates and empties are
				// subtracted even when their own lines are not shown.
				results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";
				results += "Successfully imported: " + imported;
				// Time is rounded up to whole seconds, so 1200 ms is reported as 2.
				String timeString = "" + ((int)(Math.ceil(time/1000.0)));
				results += "\nElapsed time: " + timeString +" seconds";
				MessageDialog.showMessage(parent, results);
			}

		} catch (SQLException ex) {
			
			MessageDialog.showSQLMessage(parent, ex);
		} catch (InterruptedIOException ex) {

			// Interrupted reads are reported as a cancellation rather than an error.
			MessageDialog.showMessage(parent, "File import cancelled");
		} catch(Throwable ex) {

			MessageDialog.showErrorMessage(parent, ex);
		} finally {

			// Reached on every path, including the early returns after a cancelled dialog.
			parent.getJMenuBar().setEnabled(true);
		}
	}	
	private long getFileSize(File f)
	{
		long size;
		try {
			size = f.length();
		} catch (Exception e) {
			size = 0;
		}
		return size;
	}
	
	/**
	 * Starts from the last choices stored in settings, supplies the current table list, and writes
	 * the dialog's result back to settings only when the user confirms.
	 */
	private TransferDialogData selectFileAndTable(Vector<String> tables)
	{
		TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 0);
		
		tdd.tables = tables;
		TransferDialog d = new TransferDialog(parent, 0);
		d.setData(tdd);
		d.setVisible(true);
		tdd = d.getData();
		if (tdd != null) {
			tdd.save(settings);
		}
		return tdd;
	}
}
