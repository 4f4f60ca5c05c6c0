/*
 * A modal dialog that shows a FieldConnectTableModel in a table whose third column is edited with
 * a ConnectTableCellEditor fed with file field names. The caller calls setModel, shows the dialog,
 * and after it hides calls getModel, which returns the model only if OK closed it. Components are
 * built lazily by their getters on first use. initialize wires OK and Cancel to actionPerformed,
 * and both buttons just hide the dialog.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FieldConnectDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Reset to false by setModel, set only by the OK button, and read by getModel.
	 */
	private boolean isOkPressed = false;
	private JPanel ivjJDialogContentPane = null;
	private JButton ivjCancelButton = null;
	private JScrollPane ivjJScrollPane1 = null;
	private JTable ivjScrollPaneTable = null;
	private JButton ivjOkButton = null;

	public FieldConnectDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		// Only ever turns the flag on, so it stays true until the next setModel.
		isOkPressed = e.getSource() == getOkButton() ? true : isOkPressed;
		if (e.getSource() == getOkButton())
			connOkPressed();
		if (e.getSource() == getCancelButton())
			connCancelPressed();
	}

	public void cancelButton_ActionEvents() {
	}

	/**
	 * Both buttons only hide the dialog, so the table and its model remain available for getModel.
	 */
	private void connCancelPressed() {
		try {
			setVisible(false);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connOkPressed() {
		try {
			setVisible(false);
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private JButton getCancelButton() {
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new JButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText("Cancel");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCancelButton;
	}

	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				ivjJDialogContentPane.setLayout(new BorderLayout(10, 10));
				JPanel buttonPane = new JPanel();
				buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
				buttonPane.add(Box.createHorizontalGlue());
				buttonPane.add(getOkButton());
				buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
				buttonPane.add(getCancelButton());
				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.NORTH);
				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.EAST);
				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.WEST);
				ivjJDialogContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
				ivjJDialogContentPane.add(buttonPane, BorderLayout.SOUTH);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}

	/**
	 * The field is assigned before getScrollPaneTable is called, and that matters: that getter
	 * calls back into this one, and the non-null field stops the recursion. getScrollPaneTable
	 * does the same in the other direction.
	 */
	private JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				ivjJScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
				ivjJScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				ivjJScrollPane1.setViewportView(getScrollPaneTable());
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}

	/**
	 * Gets the table model if the dialog was closed with OK.
	 * 
	 * @return The model value, or null if OK was not pressed
	 */
	public FieldConnectTableModel getModel() {
		// Returns the model given to setModel, including any edits made through the table.
		return isOkPressed ? (FieldConnectTableModel) getScrollPaneTable().getModel() : null;
	}

	private JButton getOkButton() {
		if (ivjOkButton == null) {
			try {
				ivjOkButton = new JButton();
				ivjOkButton.setName("OkButton");
				ivjOkButton.setText("Ok");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjOkButton;
	}

	private JTable getScrollPaneTable() {
		if (ivjScrollPaneTable == null) {
			try {
				ivjScrollPaneTable = new JTable();
				// Row height is raised to at least 20 pixels; rows cannot be selected, and the
				// header is placed into the scroll pane explicitly.
				if (ivjScrollPaneTable.getRowHeight() < 20)
					ivjScrollPaneTable.setRowHeight(20);
				ivjScrollPaneTable.setName("ScrollPaneTable");
				getJScrollPane1().setColumnHeaderView(ivjScrollPaneTable.getTableHeader());
				getJScrollPane1().getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
				ivjScrollPaneTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				ivjScrollPaneTable.setBackground(Color.lightGray);
				ivjScrollPaneTable.setPreferredScrollableViewportSize(new Dimension(500, 200));
				ivjScrollPaneTable.setRowSelectionAllowed(false);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjScrollPaneTable;
	}

	/**
	 * Exceptions raised while building the dialog are ignored.
	 */
	private void handleException(Throwable exception) {
	}

	private void initConnections() {
		getOkButton().addActionListener(this);
		getCancelButton().addActionListener(this);
	}

	/**
	 * The content pane must exist before initConnections looks up the buttons. pack then sizes the
	 * dialog around the 500x200 table viewport before any model is set.
	 */
	private void initialize() {
		setName("ImportDialog");
		// Closing through the window frame disposes the dialog without setting isOkPressed, so
		// getModel then returns null.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Connecting Fields");
		setModal(true);
		setContentPane(getJDialogContentPane());
		initConnections();
		pack();
	}

	/**
	 * Sets the table model and the editor of the connection column.
	 * 
	 * @param model
	 *            The new model value
	 * @param fileFields
	 *            The file fields offered for connection
	 */
	public void setModel(FieldConnectTableModel model, List<String> fileFields) {
		// Clears any earlier OK so a reused dialog reports only how it is closed next.
		isOkPressed = false;
		JTable table = getScrollPaneTable();
		table.setModel(model);
		// The model needs at least three columns; each column is looked up by its header name.
		for (int col = 0; col < 3; col ++) {
			TableColumn column = table.getColumn(table.getColumnName(col));
			DefaultTableCellRenderer columnRenderer = new DefaultTableCellRenderer();
			switch (col) {
			case 0:
				column.setPreferredWidth(200);
				columnRenderer.setBackground(Color.lightGray);
				column.setCellRenderer(columnRenderer);
				break;
			case 1:
				column.setPreferredWidth(100);
				columnRenderer.setBackground(Color.lightGray);
				column.setCellRenderer(columnRenderer);
				break;
			case 2:
				// Only the third column gets a custom editor; its white background and tooltip set
				// it apart from the grey first two columns.
				column.setCellEditor(new ConnectTableCellEditor(model, fileFields));
				columnRenderer.setBackground(Color.WHITE);
				columnRenderer.setToolTipText("Click into the cell to change connection");
				column.setCellRenderer(columnRenderer);
				column.setPreferredWidth(200);
				break;
			}
		}
		// Packs again so the preferred widths of 200, 100 and 200 take effect.
		pack();

	}

}
