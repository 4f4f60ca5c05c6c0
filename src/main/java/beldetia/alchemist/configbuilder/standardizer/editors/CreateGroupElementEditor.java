/*
 * Edits the list of abbreviation groups held by a CreateGroupElement in a two-column table of
 * abbreviation and structure, with side buttons that reorder, delete and import default groups.
 * The element's group list is the source of truth. Each action changes that list and then calls
 * updateTableFromModel, which rebuilds every table row from it and appends one trailing blank row
 * used to enter a new group. The updating flag is raised during those rebuilds so the table model
 * listener ignores the events the rebuild itself fires. A typed abbreviation is looked up by
 * binary search in a default list that is sorted once at class load. Structure cells hand editing
 * to the element instead of opening an in-cell editor.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement.GroupData;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.MoleculeTableCellRenderer;
import beldetia.standardizer.advancedactions.GroupDefinition;
import beldetia.standardizer.advancedactions.GroupList;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Editor for {@link CreateGroupElement}.
 *
 */
public class CreateGroupElementEditor extends AbstractConfigElementEditor {

	/**
	 * Orders definitions by abbreviation text; the same comparator sorts DEFAULT_DEFINITION_LIST
	 * and drives the binary search in the table listener, so a lookup only works while both use
	 * this one ordering.
	 */
	private static Comparator<GroupDefinition> definitionComparator = new Comparator<GroupDefinition>() {

		@Override
		public int compare(GroupDefinition o1, GroupDefinition o2) {
			return o1.getAbbreviation().compareTo(o2.getAbbreviation());
		}

	};

	private JTable groupTable = null;

	private JScrollPane tableScroll = null;

	private JPanel tableHolder = null;

	private JPanel buttonPanel = null;

	/**
	 * Default groups sorted by abbreviation, filled in by the static block; it is empty when
	 * reading the defaults throws IOException.
	 */
	private static final List<GroupDefinition> DEFAULT_DEFINITION_LIST;

	private JComboBox definitionNameCombo = null;

	/**
	 * True while this editor itself rewrites the table model, so the model listener skips those
	 * events instead of writing them back into the element.
	 */
	private boolean updating = false;

	/**
	 * Column 1 editor that shows no real editor: it asks the element to edit or add a group,
	 * registers definitionChangeListener so the table is rebuilt when the element reports
	 * "GroupDataListChanged", and returns a blank component. Cancelling is deferred with
	 * invokeLater so it runs after JTable has finished installing that component.
	 */
	private final TableCellEditor dummyEditor = new DefaultCellEditor(new JTextField()) {

		private static final long serialVersionUID = 6437304938843739497L;

		private final JComponent component = new JComponent() {

			private static final long serialVersionUID = 7017507498535946642L;
			
		};

		// instead of editing table cell,
		// an edit molecule dialog is invoked to edit the groups molecule
		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
			// The last row is the blank entry row appended by updateTableFromModel; with 3 groups
			// the table has 4 rows, so rows 0 to 2 edit a molecule and row 3 adds a group.
			if (row < getGroupTable().getRowCount() - 1) {
				((CreateGroupElement)getElement()).editGroupMolecule(row);
			} else {
				((CreateGroupElement)getElement()).addGroupData();
			}
				
			((CreateGroupElement)getElement()).addPropertyChangeListener(
					"GroupDataListChanged",
					definitionChangeListener);

			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					dummyEditor.cancelCellEditing();
				}
			});
			return component;
		}

	};

	static {
		// read the default abbreviation groups
		List<GroupDefinition> definitionList = null;
		// On IOException an empty list is used, so the combo offers no suggestions and no typed
		// abbreviation ever matches a default.
		try {
			definitionList = GroupList.getDefaultAbbrevgroup();
		} catch (IOException e) {
			definitionList = Collections.emptyList();
		}
		// Sorting is the precondition for Collections.binarySearch in the table model listener.
		Collections.sort(definitionList, definitionComparator);
		DEFAULT_DEFINITION_LIST = definitionList;
	}

	/**
	 * Renderer for the entry row and blank rows that shows grey prompt text in place of the value;
	 * passing false for isSelected keeps these rows from showing a selection highlight.
	 */
	private static final TableCellRenderer HELP_TEXT_RENDERER = new DefaultTableCellRenderer() {

		private static final long serialVersionUID = -6536920187863978125L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);

			label.setForeground(Color.LIGHT_GRAY);
			label.setHorizontalTextPosition(JLabel.CENTER);
			label.setVerticalTextPosition(JLabel.CENTER);
			label.setAlignmentX(JLabel.CENTER_ALIGNMENT);

			if (column == 0) {
				label.setText("<Select or type an Abbreviation>");
			} else {
				label.setText("<Double click to edit structure>");
			}

			return label;
		}

	};

	/**
	 * Reacts only to events from the current element, removes itself on the first one and then
	 * rebuilds the table, so each registration made by dummyEditor causes one rebuild.
	 */
	private final PropertyChangeListener definitionChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// gets event if groupDataList is changed
			if (evt.getSource() == getElement()) {
				getElement().removePropertyChangeListener(
						"GroupDataListChanged", this);
				updateTableFromModel();
			}
		}

	};

	/**
	 * Replaces the whole list with the defaults; confirmation is asked only when rowCount > 1,
	 * meaning at least one group exists besides the entry row. Each default molecule is cloned and
	 * its S-groups expanded before it is added.
	 */
	private final Action IMPORT_DEFAULTS = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif")) {

		private static final long serialVersionUID = 529227556153389439L;

		
		public void actionPerformed(ActionEvent e) {
			if (getGroupTable().getRowCount() > 1 && 
					JOptionPane.showConfirmDialog(
							getGroupTable().getRootPane(),
							"Do you want to import default abbreviation groups?\nCurrent list will be lost.",
							"Import default abbreviation groups",
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				getGroupTable().requestFocusInWindow();
				return;
			}
			// clear and refresh the list
			((CreateGroupElement)getElement()).removeAllGroupData();

			for (GroupDefinition definition : DEFAULT_DEFINITION_LIST) {
				Molecule molecule = definition.getOriginal().cloneMolecule();
				molecule.expandSgroups();
				((CreateGroupElement)getElement()).addGroupData(definition.getAbbreviation(), molecule);
			}
			updateTableFromModel();
		}

	};
	
	/**
	 * Rotates the selected block one place up. For selection 2..3: temp = list[1], list[1] =
	 * list[2], list[2] = list[3], list[3] = temp, and the selection becomes 1..2. It needs min >
	 * 0, which is the only case where updateButtons enables this action.
	 */
	private final Action MOVE_UP = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif")) {
		
		private static final long serialVersionUID = -6850779896378582794L;

		
		public void actionPerformed(ActionEvent e) {
			// Any open cell edit is committed, or cancelled if it can't be, before the rows are
			// rearranged and rebuilt.
			TableCellEditor editor = getGroupTable().getCellEditor();
			if (editor != null && !editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}

			int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
			int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();

			// The rotation writes into the list returned by getGroupList, and updateTableFromModel
			// then rebuilds from getGroupList.
			List<GroupData> list = ((CreateGroupElement)getElement()).getGroupList();
			GroupData temp = list.get(min - 1);
			for (int i = min - 1; i < max; i++) {
				list.set(i, list.get(i + 1));
			}

			list.set(max, temp);
			updateTableFromModel();
			getGroupTable().getSelectionModel().setSelectionInterval(min - 1, max - 1);
			getGroupTable().scrollRectToVisible(getGroupTable().getCellRect(min - 1, 0, true));
		}

	};

	/**
	 * Mirror of MOVE_UP. For selection 1..2: temp = list[3], list[3] = list[2], list[2] = list[1],
	 * list[1] = temp, and the selection becomes 2..3. It needs max + 1 to be a real group, which
	 * updateButtons checks.
	 */
	private final Action MOVE_DOWN = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif")) {

		private static final long serialVersionUID = -9033319957551300646L;

		
		public void actionPerformed(ActionEvent e) {
			TableCellEditor editor = getGroupTable().getCellEditor();
			if (editor != null && !editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}

			int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
			int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();

			List<GroupData> list = ((CreateGroupElement)getElement()).getGroupList();
			GroupData temp = list.get(max + 1);
			for (int i = max; i >= min; i--) {
				list.set(i + 1, list.get(i));
			}

			list.set(min, temp);
			updateTableFromModel();
			getGroupTable().getSelectionModel().setSelectionInterval(min + 1, max + 1);
			getGroupTable().scrollRectToVisible(getGroupTable().getCellRect(max + 1, 0, true));
		}

	};

	/**
	 * After confirmation, deletes the selected contiguous block of groups and rebuilds the table.
	 */
	private final Action DELETE_SELECTED = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {

		private static final long serialVersionUID = -7807954099697722026L;

		
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(
					getGroupTable().getRootPane(),
					"Do you want to remove selected abbreviation group" + (getGroupTable().getSelectedRowCount() > 1 ? "s" : "") + "?",
					"Import default abbreviation groups",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				getGroupTable().requestFocusInWindow();
				return;
			}
			TableCellEditor editor = getGroupTable().getCellEditor();
			if (editor != null && !editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}

			int min = getGroupTable().getSelectionModel().getMinSelectionIndex();
			int max = getGroupTable().getSelectionModel().getMaxSelectionIndex();
			// Index min is removed max - min + 1 times because each removal shifts the later
			// groups up into min; selection 2..4 removes index 2 three times.
			for (int i = 0; i < max - min + 1; i++) {
				((CreateGroupElement)getElement()).removeGroupData(min);
			}
			updateTableFromModel();
		}
	};

	/**
	 * Constructor.
	 */
	public CreateGroupElementEditor() {
		IMPORT_DEFAULTS.putValue(Action.SHORT_DESCRIPTION, "Import BeldeTia Default Abbreviation Groups");
		MOVE_UP.putValue(Action.SHORT_DESCRIPTION, "Move selected values upwards in the list");
		MOVE_DOWN.putValue(Action.SHORT_DESCRIPTION, "Move selected values downwards in the list");
		DELETE_SELECTED.putValue(Action.SHORT_DESCRIPTION, "Removes selected Groups from the list");
	}

	/**
	 * Editable combo listing the default abbreviations, so the user can pick one or type any other
	 * text; it is built once on first use.
	 */
	private JComboBox getDefinitionNameCombo() {
		if (definitionNameCombo == null) {
			definitionNameCombo = new JComboBox();
			definitionNameCombo.setEditable(true);
			for (GroupDefinition definition : DEFAULT_DEFINITION_LIST) {
				definitionNameCombo.addItem(definition.getAbbreviation());
			}
		}
		return definitionNameCombo;
	}

	/**
	 * Removes every row and re-adds one row per group, then a trailing {null, null} entry row, all
	 * under the updating flag so the listener ignores these changes.
	 */
	private void updateTableFromModel() {
		List<GroupData> dataList = ((CreateGroupElement)getElement()).getGroupList();

		updating = true;
		DefaultTableModel model = (DefaultTableModel)getGroupTable().getModel();
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}

		for (GroupData data : dataList) {
			model.addRow(new Object[]{
					data.getName(),
					data.getStructure()});
		}
		// add a default empty row
		model.addRow(new Object[]{null, null});
		updating = false;
	}

	// returns if there is nothing in the row
	private boolean isRowEmpty(int row) {
		String name = (String)getGroupTable().getValueAt(row, 0);
		Molecule molecule = (Molecule)getGroupTable().getValueAt(row, 1);
		return (name == null || "".equals(name)) && (molecule == null || molecule.isEmpty());
	}

	private JTable getGroupTable() {
		if (groupTable == null) {
			// The model starts with one blank row, the entry row, before any element is set.
			groupTable = new JTable(new DefaultTableModel(new Object[]{"Abbreviation", "Structure"}, 1)) {

				private static final long serialVersionUID = 1253686426798681346L;

				
				public TableCellRenderer getCellRenderer(int row, int column) {
					// The entry row and blank rows get the prompt renderer; all other cells use
					// the column's usual renderer.
					if (row == getRowCount()-1 || isRowEmpty(row)) {
						return HELP_TEXT_RENDERER;
					} else {
						return super.getCellRenderer(row, column);
					}
				}
				
			};

			groupTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(getDefinitionNameCombo()));
			groupTable.getColumnModel().getColumn(1).setCellRenderer(new MoleculeTableCellRenderer());
			groupTable.getColumnModel().getColumn(1).setCellEditor(dummyEditor);

			// Writes user edits of column 0 back into the element, then rebuilds the table; it
			// does nothing while updating is set.
			groupTable.getModel().addTableModelListener(new TableModelListener() {

				public void tableChanged(TableModelEvent e) {
					if (!updating) {
						if (e.getType() == TableModelEvent.UPDATE
								&& e.getColumn() == 0 && e.getFirstRow() != -1) {
							for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
								if (!isRowEmpty(row)) {
									// search for abbreviation
									int index = Collections.binarySearch(
											DEFAULT_DEFINITION_LIST, new GroupDefinition(
													String.valueOf(getGroupTable().getModel().getValueAt(row, 0)),
													new Molecule()), definitionComparator);

									Molecule mol = new Molecule();
									String name = String.valueOf(getGroupTable().getValueAt(row, 0));
									if (index > -1) {
										mol = DEFAULT_DEFINITION_LIST.get(index).getOriginal().cloneMolecule();
										mol.expandSgroups();
									}
									// For an existing row, the current structure is kept when it
									// is a non-empty Molecule and either no default matched or the
									// user declines replacing it. Otherwise the default or empty
									// molecule is stored. On the entry row a new group is added
									// instead.
									if (row < getGroupTable().getRowCount() - 1) {
										// keep the existing structure unless the user accepts the default group's one
										if (getGroupTable().getValueAt(row, 1) instanceof Molecule
												&& !((Molecule)getGroupTable().getValueAt(row, 1)).isEmpty()
												&& (mol.isEmpty() || JOptionPane.showConfirmDialog(
														getGroupTable().getRootPane(),
														"Do you want to update structure?",
														"Default group found",
														JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
											mol = (Molecule)getGroupTable().getValueAt(row, 1);
										}
										((CreateGroupElement)getElement()).setGroupData(row, name, mol);
									} else {
										// insert new row
										((CreateGroupElement)getElement()).addGroupData(name, mol);
									}
								}
							}
							// The rebuild also restores the trailing entry row after an edit.
							updateTableFromModel();
						}
						// add a new empty row if last row is not empty
						if (!isRowEmpty(getGroupTable().getRowCount() - 1)) {
							updating = true;
							((DefaultTableModel)getGroupTable().getModel()).addRow(new Object[]{null, null});
							updating = false;
						}
					}
				}
			});
			// A single contiguous selection is what lets the move and delete actions work only
			// from the min and max selection indexes.
			groupTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			groupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						updateButtons();
					}
				}
			});
			groupTable.setRowHeight(50);
			groupTable.getSelectionModel().setSelectionInterval(-1, -1);
		}
		return groupTable;
	}

	/**
	 * Enables the actions by where the selection sits relative to the entry row at rowCount - 1.
	 * With 4 rows (3 groups plus the entry row), up needs min > 0 and max < 3, down needs max to
	 * be 0 or 1, and delete needs a selection that ends before row 3.
	 */
	private void updateButtons() {
		MOVE_UP.setEnabled(getGroupTable().getSelectionModel().getMinSelectionIndex() > 0 &&
				getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 1);
		MOVE_DOWN.setEnabled(getGroupTable().getSelectionModel().getMaxSelectionIndex() > -1 &&
				getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 2);
		DELETE_SELECTED.setEnabled(getGroupTable().getSelectedRowCount() > 0 &&
				getGroupTable().getSelectionModel().getMaxSelectionIndex() < getGroupTable().getRowCount() - 1);
	}

	
	/**
	 * Loads the new element's groups into the table and recalculates which buttons are enabled.
	 */
	public void setElement(ConfigElement element) {
		super.setElement(element);
		updateTableFromModel();
		updateButtons();
	}

	/**
	 * Stacks the four icon-only action buttons vertically at a fixed 23x23 size to the right of
	 * the table.
	 */
	private JPanel getButtonPanel() {
		if (this.buttonPanel == null) {
			this.buttonPanel = new JPanel();
			this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			this.buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
			this.buttonPanel.add(new JButton(MOVE_UP));
			this.buttonPanel.add(new JButton(MOVE_DOWN));
			this.buttonPanel.add(new JButton(IMPORT_DEFAULTS));
			this.buttonPanel.add(new JButton(DELETE_SELECTED));

			for (Component component : this.buttonPanel.getComponents()) {
				component.setMinimumSize(new Dimension(23, 23));
				component.setPreferredSize(new Dimension(23, 23));
				component.setMaximumSize(new Dimension(23, 23));
			}
		}
		return this.buttonPanel;
	}

	private JPanel getTableHolder() {
		if (this.tableHolder == null) {
			tableHolder = new JPanel(new BorderLayout());
			tableHolder.add(getTableScroll(), BorderLayout.CENTER);
			tableHolder.add(getButtonPanel(), BorderLayout.EAST);
		}
		return this.tableHolder;
	}
	
	private JScrollPane getTableScroll() {
		if (this.tableScroll == null) {
			// Only vertical scrolling is allowed; the white viewport background fills the area
			// below the last row.
			this.tableScroll = new JScrollPane(getGroupTable(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			this.tableScroll.getViewport().setBackground(Color.WHITE);
		}
		return this.tableScroll;
	}

	
	/**
	 * Column 2 and row 4 grow; row 2 holds the title and row 4 the table with its buttons.
	 */
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, fill:pref:grow, 4dlu",
				"4dlu, min, 2dlu, fill:min:grow, 4dlu");
	}

	
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		mainPanel.add(getTitle("Specify Create Group Options"), cc.xy(2, 2));
		mainPanel.add(getTableHolder(), cc.xy(2, 4));
	}

}
