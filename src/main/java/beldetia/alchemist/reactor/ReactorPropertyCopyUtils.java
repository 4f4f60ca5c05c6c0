package beldetia.alchemist.reactor;

import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.reaction.PatternProperty;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Helper class to handle property copy table of reactor frames.
 * 
 */
public class ReactorPropertyCopyUtils {

    private static final int READLIMIT = 10; // how much molecules should be read for property names?

    //--- Property names ---//
    public static final String PROPERTY_KEY_VALID = "PropertyCopyValid"; // if the table is properly set
    public static final String PATTERN = "Pattern"; // what does pattern based selection mean
    private static final String PATTERN_TOOLTIP =
        "<html><b>Pattern:</b><br/>&lt;propertyName&gt;=[&lt;text&gt;*#{&lt;moleculeID&gt;.&lt;propertyID&gt;}]*&lt;text&gt;*" +
        "<br/><br/><b>Where:</b><ul>" +
        "propertyName - the name of the property in the output file<br/>" +
        "text - may contain anything except #{ and ..<br/>" +
        "moleculeID - a text that has a numeric postfix optionally:<ul>" +
        "Non-numeric postfix - property of the reaction itself<br/>" +
        "Numeric postfix - index of a reactant<ul>(indexing starts from 1)</ul></ul>" +
        "propertyID - a property of the input molecule</ul><b>Examples of pattern:</b><ul>" +
        "logP=logP values of reactants: 1st:#{r1.LOGP}, 2nd:#{r2.LOGP}<br/>" +
        "id=#{Reaction.ID}(#{mol1.ID}, #{mol2.ID}, #{mol3.ID})<br/>" + 
        "corp_ID=#{R.ID}(#{R1.corp_ID}, #{R2.corp_ID}, #{R3.corp_ID})</ul></html>";

    /**
     * Create the GUI and set the model.
     *
     * @param reactantIterators reactant iterators to read the property name values
     * @return create GUI for the reactor frame
     */
    public static JTable createCopyPropertyTable(Iterator<Molecule>[] reactantIterators) {
        // create a new table and set up
        JTable result = new PropertyCopyTableImpl();
        updateEditors(reactantIterators, result);
        return result;
    }

    /**
     * Read the property names from the reactants and set the explicit editors of the table.
     *
     * @param reactantIterators reactant iterators to read the property name values
     * @param table table with ReactorPropertyCopyUtils table model
     * @throws IllegalArgumentException if the table is not created with ReactorPropertyCopyUtils
     */
    public static void updateEditors(Iterator<Molecule>[] reactantIterators, JTable table)
        throws IllegalArgumentException {
        if(table instanceof PropertyCopyTableImpl) {
            // There must always be at least the trailing entry row, because every row loop assumes
            // the last row is blank.
            if(table.getRowCount() < 1) {
                ((DefaultTableModel)table.getModel()).addRow(new Object[]{ null, null, null });
            }
            // calculate the property names
            List<Set<String>> sources = new ArrayList<Set<String>>();
            if(reactantIterators != null) {
                for(int i = 0; i < reactantIterators.length; i++) {
                    Set<String> propertyNames = new HashSet<String>();
                    int j = 0;
                    // Each iterator is advanced by up to READLIMIT molecules, so the caller's
                    // iterators are consumed by this scan. Null molecules still count toward the
                    // limit.
                    while(reactantIterators[i].hasNext() && j < READLIMIT) {
                        Molecule mol = reactantIterators[i].next();
                        if(mol != null) {
                            for(int k = 0; k < mol.getPropertyCount(); k++) {
                                propertyNames.add(mol.getPropertyKey(k));
                            }
                        }
                        j++;
                    }
                    sources.add(propertyNames);
                }
            }
            // set property names
            ((PropertyCopyTableImpl)table).setPropertyNames(sources);
        } else { // not useful to handle an incorrect instance
            // Only tables built by createCopyPropertyTable have the needed model and editors.
            throw new IllegalArgumentException("Table is not created with ReactorPropertyCopyUtils.");
        }
    }

    /**
     * Get the source property names for each reactant.
     *
     * @param table table with ReactorPropertyCopyUtils table model
     * @return the source property names for each reactant
     * @throws IllegalArgumentException if the table is not created with ReactorPropertyCopyUtils
     */
    public static String[][] getSourcePropertyNames(JTable table) throws IllegalArgumentException {
        return getPropertyNames(table, 1);
    }

    /**
     * Get the target property names for each reactant.
     *
     * @param table table with ReactorPropertyCopyUtils table model
     * @return the target property names for each reactant
     * @throws IllegalArgumentException if the table is not created with ReactorPropertyCopyUtils
     */
    public static String[][] getTargetPropertyNames(JTable table) throws IllegalArgumentException {
        return getPropertyNames(table, 2);
    }

    /**
     * Get and concatenate the pattern based settings.
     *
     * @param table table with ReactorPropertyCopyUtils table model
     * @return concatenated pattern settings from the table
     * @throws IllegalArgumentException if the table is not created with ReactorPropertyCopyUtils
     */
    public static Map<String, String> getPatterBasedPropertyData(JTable table)
        throws IllegalArgumentException {
        if(table instanceof PropertyCopyTableImpl) {
            // Commit an edit in progress so its value is read. If it cannot be committed, drop it
            // rather than read a half-edited cell.
            if(table.getCellEditor() != null && !table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < table.getRowCount() - 1; i++) {
                if(!(table.getValueAt(i, 0) instanceof Number)) {
                    if(sb.length() > 0) {
                        // Pattern rows are joined with "..", which the tooltip says pattern text
                        // may not contain, so the parser can split them again.
                        sb.append("..");
                    }
                    sb.append(table.getValueAt(i, 2));
                }
            }
            Map<String, String> result = Collections.emptyMap();
            // Any parse failure yields an empty map instead of an exception.
            try {
                result = PatternProperty.parsePatternsOfProperties(sb.toString());
            } catch(Exception e) { // no correct pattern is set: empty map will be returned
            }
            return result;
        } else { // not useful to handle an incorrect instance
            throw new IllegalArgumentException("Table is not created with ReactorPropertyCopyUtils.");
        }
    }

    /**
     * Get the given property list from the table.
     *
     * @param table table to get the property names
     * @param column column works with the desired property name list
     * @return given property list from the table
     * @throws IllegalArgumentException if the table is not created with ReactorPropertyCopyUtils
     */
    private static String[][] getPropertyNames(JTable table, int column)
        throws IllegalArgumentException {
        if(table instanceof PropertyCopyTableImpl) {
            // Subtract one for the trailing PATTERN item, so only numeric reactant sources are
            // counted.
            int reactantCount = ((PropertyCopyTableImpl)table).sourceCombo.getModel().getSize()-1;
            String[][] propertyNames = new String[reactantCount][];
            for(int i = 0; i < propertyNames.length; i++) {
                List<String> reactantPropertyNames = new ArrayList<String>();
                // The last row is always the empty entry row, so it is skipped here and in the
                // other row loops.
                for(int j = 0; j < table.getRowCount()-1; j++) {
                    if(table.getValueAt(j, 0) instanceof Number) {
                        // Sources are stored as the boxed Integer index starting at 1, so equals
                        // against Integer.valueOf(i+1) matches that reactant's rows.
                        if(Integer.valueOf(i+1).equals(table.getValueAt(j, 0))) {
                            reactantPropertyNames.add((String)table.getValueAt(j, column));
                        }
                    }
                }
                propertyNames[i] = reactantPropertyNames.toArray(new String[reactantPropertyNames.size()]);
            }
            return propertyNames;
        } else { // not useful to handle an incorrect instance
            throw new IllegalArgumentException("Table is not created with ReactorPropertyCopyUtils.");
        }
    }

    /**
     * Table implementation that uses the proper model, editors and renderer
     * to handle the property settings of an output molecule.
     *
     */
    private static final class PropertyCopyTableImpl extends JTable {
        // editors
        private final JComboBox sourceCombo = new JComboBox(); // a combo box to handle reactants index and "pattern"
        private final TableCellEditor sourceEditor = new DefaultCellEditor(sourceCombo); // editor of the source column
        private final List<TableCellEditor> propertyKeyEditors = new ArrayList<TableCellEditor>(); // property name editors for each source reactant
        private final JTextField valueField = new JTextField(); // text field to handle pattern based settings
        private final TableCellEditor valueEditor = new DefaultCellEditor(valueField); // default editor of a propery value

        // sources
        private Set<String> numberedProperties = new HashSet<String>(); // properties that are present in more than one reactant
        private Set<Integer> duplications = new HashSet<Integer>(); // duplicated property setting table rows
        private boolean valid = true; // if the property copy set correctly

        //--- Renderer compoenents ---//
        private final Action removeAction = // remove action
            new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {
                public void actionPerformed(ActionEvent e) {
                    // The row is read before editing is stopped, because stopping or cancelling
                    // editing resets the editing row to -1.
                    int editedRow = PropertyCopyTableImpl.this.getEditingRow();
                    TableCellEditor cellEditor = getCellEditor();
                    if(cellEditor != null && !cellEditor.stopCellEditing()) { // cancel editing
                        cellEditor.cancelCellEditing();
                    }
                    // Nothing is removed when no row is being edited or the user declines the
                    // dialog.
                    if(editedRow != -1 && JOptionPane.showConfirmDialog(PropertyCopyTableImpl.this,
                        "Do you want to remove property from copy list?",
                        "Remove property copy setting",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // remove values and repaint the table
                        ((DefaultTableModel)getModel()).removeRow(editedRow);
                        updateDuplications();
                        updateValidity();
                    }
                }
            };

        private final TableCellEditor deleteRowEditor = new DefaultCellEditor(new JCheckBox()) {
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column) {
                // Clicking the cell starts editing that row, so removeAction can find it through
                // getEditingRow. A fresh button is returned for each edit.
                return new JButton(removeAction);
            }
        };

        private final TableCellRenderer renderer = new DefaultTableCellRenderer() {
            // the only button that used to handle the "remove" action
            private JButton removeButton = null; // created lazily
            private JButton getRemoveButton() {
                if(removeButton == null) {
                    removeButton = new JButton(
                        AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif"));
                }
                return removeButton;
            }

	    public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
                // Selection and focus are passed as false, so cells never show selection
                // highlighting.
                Component c = super.getTableCellRendererComponent(table, value, false, false, row, column);
                // remove button
                if(column == 3) {
                    // The last row is the entry row and has no remove button.
                    return row < table.getRowCount()-1 ? getRemoveButton() : null;
                }
                // others
                if(c instanceof JLabel) {
                    // The label component is reused for every cell, so the foreground is reset
                    // before any gray placeholder colouring.
                    c.setForeground(table.getForeground());
                    if(column == 0) {
                        if(value == null) {
                            c.setForeground(Color.LIGHT_GRAY);
                            ((JLabel)c).setText("<Click to select reactant>");
                        } else {
                            ((JLabel)c).setText((value instanceof Number ? "Reactant " : "") + value);
                        }
                    } else if(column == 1) {
                        if(table.getModel().getValueAt(row, 0) != null) {
                            if(value == null) {
                                c.setForeground(Color.LIGHT_GRAY);
                                ((JLabel)c).setText((table.getModel().getValueAt(row, 0) instanceof Number) ?
                                    "<Click to select property>" : "Pattern based");
                            }
                        }
                    } else if(column == 2) {
                        if(table.getModel().getValueAt(row, 2) != null) {
                            // Rows whose target duplicates another row's target get a red border.
                            if(duplications.contains(row)) {
                                ((JLabel)c).setBorder(BorderFactory.createLineBorder(Color.RED));
                            }
                        }
                    }
                }
                return c;
	    }
        };

        private PropertyCopyTableImpl() {
            // The table starts with one row and four columns: source, property, target, and the
            // remove button.
            super(new Vector(Arrays.asList(new String[]{ null })), // one row
                new Vector(Arrays.asList(new String[]{ "Copy from", "Property name", "Copy as", "" }))); // four columns
            // Column indexes are hard-coded throughout, so the columns must not be reordered.
            getTableHeader().setReorderingAllowed(false);
            // fix the size of the delete row component
            getColumnModel().getColumn(3).setMinWidth(18);
            // The remove column is fixed at 18 pixels so it only holds the icon button.
            getColumnModel().getColumn(3).setMaxWidth(18);
            // set list renderer of the source combo to show reactant labels and the pattern tooltip
            sourceCombo.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if(c instanceof JLabel && value != null) {
                        ((JLabel)c).setText((value instanceof Number ? "Reactant " : "") + value);
                        ((JLabel)c).setToolTipText((value instanceof Number) ? null : PATTERN_TOOLTIP);
                    }
                    return c;
            }});
            // set table model listener to handle the property copy settings
            // remove invalid value if source changed, validate name if the property only, add rows if it is necessary
            getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    if(e.getType() == TableModelEvent.UPDATE) {
                        if(e.getFirstRow() != -1 && e.getColumn() != -1) {
                            // Changing the source clears the property and target of that row. Each
                            // setValueAt fires this listener again: the null property is ignored,
                            // and the null target runs the column-2 branch.
                            if(e.getColumn() == 0) { // remove value if the source changed
                                for(int i = 1; i < getModel().getColumnCount(); i++) {
                                    getModel().setValueAt(null, e.getFirstRow(), i);
                                }
                            } else if(e.getColumn() == 1) { // if numbered property set the target of it
                                if(getModel().getValueAt(e.getFirstRow(), 1) != null) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append((String)getModel().getValueAt(e.getFirstRow(), 1));
                                    // Names shared by several reactants get the reactant index as
                                    // a suffix, so "ID" from reactant 2 becomes "ID_2" and the
                                    // targets stay distinct.
                                    if(numberedProperties.contains(sb.toString())) {
                                        sb.append("_");
                                        sb.append(getModel().getValueAt(e.getFirstRow(), 0));
                                    }
                                    // Writing column 2 fires another UPDATE event for column 2,
                                    // which adds a new empty row if needed and recomputes
                                    // duplications.
                                    getModel().setValueAt(sb.toString(), e.getFirstRow(), 2);
                                }
                            } else if(e.getColumn() == 2) { // add a new row if the last row is edited
                                // add the new row if all columns of the last row are set
                                if(getModel().getValueAt(getModel().getRowCount()-1, 2) != null) {
                                    ((DefaultTableModel)getModel()).addRow(new Object[]{ null, null, null });
                                }
                                // anyhow validate the target settings
                                updateDuplications();
                            }
                        }
                    }
                    // Validity is recomputed after every model event, including inserts and
                    // deletes, not only after updates.
                    updateValidity();
                }
            });
        }
        //--- Reactor frame copy property table features ---//
        /**
         * Check the validity of the property settings and fire property change
         * if it is changed.
         */
        private void updateValidity() {
            boolean old = valid;
            // duplication should be prevented
            valid = duplications.isEmpty();
            // test the target
            for(int i = 0; i < getRowCount()-1 && valid; i++) {
                // A row is valid when it has a source and a target. A property name is also
                // required, but only for a numeric reactant source; PATTERN rows need none.
                valid = getValueAt(i, 0) != null && getValueAt(i, 2) != null &&
                    ((getValueAt(i, 1) != null) || !(getValueAt(i, 0) instanceof Number));
            }
            // fire if it is changed
            firePropertyChange(PROPERTY_KEY_VALID, old, valid);
        }

        /**
         * Update duplications and repaint the table.
         */
        private void updateDuplications() {
            // clear old values
            duplications.clear();
            // compare each row
            for(int i = 0; i < getRowCount(); i++) {
                // Null targets are skipped; whether a target is missing is checked by
                // updateValidity.
                if(getValueAt(i, 2) != null) {
                    for(int j = 0; j < getRowCount(); j++) {
                        // compare only different and non-null items (the null target is checked by other test)
                        if(i != j && getValueAt(i, 2).equals(getValueAt(j, 2))) {
                            // Both rows of a matching pair are marked, so every row sharing a
                            // target gets flagged.
                            duplications.add(i);
                            duplications.add(j);
                        }
                    }
                }
            }
            repaint();
        }

        /**
         * Set the property names. This handles the source selection and
         * calculates the copy names.
         *
         * @param properties a list of property name sets for each source reactant
         */
        private void setPropertyNames(List<Set<String>> properties) {
            // clear the sources
            ((DefaultComboBoxModel)sourceCombo.getModel()).removeAllElements();
            propertyKeyEditors.clear();
            // rebuild numbered properties
            numberedProperties.clear();
            // A property gets 0 on its first reactant and is incremented for each further
            // reactant. Each reactant's names are a set, so a value above 0 means the name occurs
            // in more than one reactant. For example, "ID" in reactants 1 and 2 reaches 1 and
            // becomes numbered.
            Map<String, Integer> occurency = new HashMap<String, Integer>();
            for(int i = 0; i < properties.size(); i++) {
                ((DefaultComboBoxModel)sourceCombo.getModel()).addElement(i+1);
                // Editors are added in the same order as the numeric combo items, so combo index i
                // matches propertyKeyEditors index i.
                propertyKeyEditors.add(new DefaultCellEditor(new JComboBox(properties.get(i).toArray())));
                for(String property : properties.get(i)) {
                    if(occurency.containsKey(property)) {
                        occurency.put(property, occurency.get(property)+1);
                    } else {
                        occurency.put(property, 0);
                    }
                }
            }
            // add pattern to sources
            ((DefaultComboBoxModel)sourceCombo.getModel()).addElement(PATTERN);
            for(String key : occurency.keySet()) {
                if(occurency.get(key) > 0) {
                    numberedProperties.add(key);
                }
            }
        }

        //--- Editors and renderers ---//
        /**
         * This editors are owned by all of the cells. {@inheritDoc}.
         */
        public TableCellEditor getCellEditor(int row, int column) {
            if(column == 0) {
                return sourceEditor;
            } else if(column == 1) {
                for(int i = 0; i < sourceCombo.getModel().getSize(); i++) {
                    if(sourceCombo.getModel().getElementAt(i).equals(getValueAt(row, 0))) {
                        // A PATTERN source has no property column editor.
                        return (getValueAt(row, 0) instanceof Number) ? propertyKeyEditors.get(i) : null;
                    }
                }
                // no matching source
                return null;
            } else if(column == 2) {
                // The target of a numeric source cannot be edited until a property is chosen. A
                // PATTERN source can always edit it.
                if(getModel().getValueAt(row, 1) == null) {
                    if(getValueAt(row, 0) instanceof Number) {
                        return null;
                    }
                }
                // The pattern syntax tooltip is shown only while editing the target of a PATTERN
                // row.
                valueField.setToolTipText((getValueAt(row, 0) instanceof Number) ? null : PATTERN_TOOLTIP);
                return valueEditor;
            } else if(column == 3) {
                // The entry row has no delete editor, which matches the missing button in the
                // renderer.
                return row < getRowCount()-1 ? deleteRowEditor : null;
            }
            return super.getCellEditor(row, column);
        }

        /**
         * This renderer is used by all cells of the table. {@inheritDoc}.
         */
        public TableCellRenderer getCellRenderer(int row, int column) {
            return renderer;
	}
    }

}
