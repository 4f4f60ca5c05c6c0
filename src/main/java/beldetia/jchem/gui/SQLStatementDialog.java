/*
 * Shows a modal dialog where the user edits a Create Table SQL statement and fills a two-column
 * table that maps column names to Chemical Terms expressions. Construction builds a CenterPanel
 * whose own initComponents creates every widget and stores it in the dialog's fields, so the
 * dialog's initComponents can only touch sqlText and the buttons after that panel exists. Callers
 * fill the text with setData, show the dialog, then read getReturnStatus, getData and
 * getChemTermColsCfg. Ok, Cancel and the window close button all go through doClose, which records
 * the status and disposes the dialog.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SQLStatementDialog extends JDialog {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values that doClose stores in returnStatus; the field starts as RET_CANCEL, so a dialog
	 * never closed through Ok reports cancel.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private JPanel buttonPanel;
	private JButton cancelButton;
	private JPanel centerPanel;
	private MyTable ctColCfgTable;
	private JButton okButton;
	private JLabel sqlLabel;
	private JPanel sqlPanel;
	private JTextArea sqlText;
	private JScrollPane sqlTextScrollPane;

	public SQLStatementDialog(java.awt.Frame parent) {
		super(parent, true);
		initComponents();
		pack();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());

		// Must run first: creating CenterPanel assigns sqlText, okButton, cancelButton and
		// ctColCfgTable, which the following steps dereference.
		centerPanel = new CenterPanel();
		// Raises the text area font to at least 12 points while keeping its name and style; a font
		// already 12 points or larger is left unchanged.
		final int mintFontSize = 12; 
		final Font font = sqlText.getFont();
		if (font.getSize() < mintFontSize) {
			final Font newFont = new Font(font.getName(), font.getStyle(), mintFontSize);
			sqlText.setFont(newFont);
		}

		buttonPanel = new JPanel();
		
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 5));		

        // Closing the window counts as cancel, so getData then returns null.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });

        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });
    	getContentPane().add(centerPanel, BorderLayout.CENTER);

	}

	private void okButtonActionPerformed() {
		// While a cell is being edited, its text sits in the editor and not yet in the model;
		// stopping the edit commits it, so getChemTermColsCfg sees the last typed value.
		if (ctColCfgTable.isEditing()) {
			ctColCfgTable.getDefaultEditor(String.class).stopCellEditing();
		}
		doClose(RET_OK);
	}

	private void cancelButtonActionPerformed() {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog() {
		doClose(RET_CANCEL);
	}

	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private int returnStatus = RET_CANCEL;

	public static void main(String args[]) {
		new SQLStatementDialog(new java.awt.Frame()).setVisible(true);
	}

	/**
	 * To specify and display the Title and Create Table statement.
	 * 
	 * @param title
	 *            The Dialog title.
	 * @param sql
	 *            The SQL statement to display.
	 */
	public void setData(String title, String sql) {
		setTitle(title);
		sqlText.setText(sql);
	}


	/**
	 * Returns the edited SQL only after Ok; after cancel or a window close it returns null.
	 */
	public String getData() {
		String sql = null;
		if (returnStatus == RET_OK) {
			sql = sqlText.getText();
		}
		return sql;
	}
	
	/**
	 * Reads every row except the last, which the model keeps as an empty entry row. With rows a/x,
	 * b/y and the empty row, rowCount is 3, ctColCount is 2 and the map is {a=x, b=y}. A later row
	 * with the same column name replaces the earlier value. When only the empty row exists, the
	 * method returns null rather than an empty map.
	 */
	public Map<String, String> getChemTermColsCfg() {
		TableModel ctColsCfgModel = ctColCfgTable.getModel();
		int ctColCount = ctColsCfgModel.getRowCount() - 1;
		if (ctColCount > 0) {
			Map<String, String> ctColsCfg = new HashMap<String, String>();
			String tableName;
			String ctExpr;
			for (int ix = 0; ix < ctColCount; ix++) {
				tableName = (String) ctColsCfgModel.getValueAt(ix, 0);
				ctExpr = (String) ctColsCfgModel.getValueAt(ix, 1);
				ctColsCfg.put(tableName, ctExpr);
			}
			return ctColsCfg;
		}
		return null;
	}

	
	/**
	 * Starts editing a cell as soon as it becomes selected, by mouse or keyboard, and moves focus
	 * into the editor so typing goes straight into the cell.
	 */
	public static class MyTable extends JTable {

		private static final long serialVersionUID = 1L;
		/**
		 * Last cell for which editing was started; selecting that same cell again does not restart
		 * its editor.
		 */
		int prevCol = -1;
		int prevRow = -1;


		@Override
		public void columnSelectionChanged(ListSelectionEvent arg0) {
			cellSelectionChanged();
		}

		@Override
		public void valueChanged(ListSelectionEvent arg0) {
			cellSelectionChanged();
		}

		public void cellSelectionChanged() {
			int row = getSelectedRow();
			int col = getSelectedColumn();
			// An index of -1 means nothing is selected, so no edit starts.
			if ((row < 0) || (col < 0)) {
				return;
			}
			if ((row == prevRow) && (col == prevCol)) {
				return;
			}
			prevRow = row;
			prevCol = col;
			editCellAt(row, col);
		}

	   	@Override
		public boolean editCellAt(int row, int column, EventObject e) {
	   		boolean retVal = super.editCellAt(row, column, e);
	   		if (retVal) {
	   			// The superclass sets editorComp once editing starts; focusing it lets keystrokes
	   			// reach the editor without an extra click.
	   			editorComp.requestFocus();
	   		}
	   		return retVal;
	   	}

	}
	
	/**
	 * An inner class, so its initComponents can assign the enclosing dialog's fields. It lays out
	 * the SQL area above the mapping table, with the Ok and Cancel buttons along the bottom.
	 */
	public class CenterPanel extends JPanel {

		/**
		 * To avoid warning: The serializable class does not declare a static final
		 * serialVersionUID field.
		 */
		private static final long serialVersionUID = 1L;

		public CenterPanel() {
			initComponents();
			// The minimum table row height is 20
			if (ctColCfgTable.getRowHeight() < 20) {
				ctColCfgTable.setRowHeight(20);
			}
			((DefaultCellEditor) ctColCfgTable.getDefaultEditor(String.class))
					.setClickCountToStart(1); // Only 1 click is needed to be able to type in the cell.

			// Black on white keeps the selected cell looking like the other cells.
			ctColCfgTable.setSelectionForeground(Color.BLACK);
			ctColCfgTable.setSelectionBackground(Color.WHITE);

			setPreferredSize(new Dimension(550, 600));
		}

		private void initComponents() {
			// Only the inner GridBag container; once the CenterPanel is constructed, the dialog
			// assigns the CenterPanel itself to centerPanel.
			centerPanel = new javax.swing.JPanel();
			sqlPanel = new javax.swing.JPanel();
			sqlLabel = new javax.swing.JLabel();
			sqlTextScrollPane = new javax.swing.JScrollPane();
			sqlText = new javax.swing.JTextArea();
			ctColCfgTable = new MyTable();
			buttonPanel = new javax.swing.JPanel();
			okButton = new javax.swing.JButton();
			cancelButton = new javax.swing.JButton();

			setLayout(new java.awt.BorderLayout());

			centerPanel.setLayout(new java.awt.GridBagLayout());

			sqlPanel.setLayout(new java.awt.BorderLayout(5, 5));

			sqlLabel.setText("Create Table SQL Statement:");
			sqlPanel.add(sqlLabel, java.awt.BorderLayout.NORTH);

			sqlText.setColumns(80);
			sqlText.setLineWrap(true);
			sqlText.setRows(300);
			sqlText.setToolTipText("SQL statement for table creation. Add new columns if needed");
			sqlText.setWrapStyleWord(true);
			sqlTextScrollPane.setViewportView(sqlText);

			sqlPanel.add(sqlTextScrollPane, java.awt.BorderLayout.CENTER);

			java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
			gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
			gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			// Of the extra height, the SQL area takes 0.8 and the table below it takes 0.2.
			gridBagConstraints.weighty = 0.8;
			gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
			centerPanel.add(sqlPanel, gridBagConstraints);

			// Starts with a single empty row to type into.
			ctColCfgTable.setModel(new DefaultTableModel(new Object[][] {{"", ""}},
					new String[] {"Column name", "Chemical Terms expression"}) {
				private static final long serialVersionUID = 1L;

				@Override
				public void setValueAt(Object value, int row, int column) {
					super.setValueAt(value, row, column);
					// A value typed into the last row adds a new empty last row, the one
					// getChemTermColsCfg leaves out.
					if ((row == getRowCount() - 1) && !"".equals(value)) {
						addRow(new Object[] {"", ""});
					}
				}
			});

			gridBagConstraints = new java.awt.GridBagConstraints();
			gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
			gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 0.2;
			gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
			centerPanel.add(new javax.swing.JScrollPane(ctColCfgTable), gridBagConstraints);

			add(centerPanel, java.awt.BorderLayout.CENTER);

			buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

			okButton.setText("Ok");
			okButton.setToolTipText("Accept SQL statement");
			buttonPanel.add(okButton);

			cancelButton.setText("Cancel");
			buttonPanel.add(cancelButton);

			add(buttonPanel, java.awt.BorderLayout.SOUTH);

		}

	}

}
