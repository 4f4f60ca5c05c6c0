/*
 * Shows a modal-less Swing dialog that lists a target's properties as key/value rows, lets the
 * user edit them and writes them back on OK. Subclasses supply the table, title and
 * reserved-property setup. setUpComponent builds the dialog and calls setUpPropertyTable, which
 * fills, customises and sorts the rows and then appends one blank row. A model listener keeps the
 * OK button's enabled state in step with cell-editor validation. The OK action replaces the
 * target's properties with the table rows while keeping non-visible ones, and records in a flag
 * whether anything changed, which needHistorize reports.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.uif;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.PropertyValidationSupport;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Abstract parent class of the dialogs that can manage the
 * properties of a target object.
 */
public abstract class AbstractPropertyEditorDialog implements PropertyEditorDialog {

    private JComponent parent;

    private PropertyContainer targetAccessor = null;

    /**
     * Set only by the OK action, and never reset, so it stays true once any accepted edit changed
     * the properties.
     */
    private boolean historizableActionHappened = false;

    /**
     * Constructor
     *
     * @param parentComponent the component on which the dialog
     *                        should be placed on
     * @param target          Property accessor for the target
     *                        object
     */
    public AbstractPropertyEditorDialog(JComponent parentComponent,
            PropertyContainer target) {
        parent = parentComponent;
        targetAccessor = target;
    }

    /**
     * Shows the dialog
     */
    public void showDialog() {
        // The parent is used both to find the owner window and to position the dialog, so it is
        // required before anything is built.
        if (parent == null) {
            throw new IllegalStateException("The sketch panel has not been set");
        }
        //----- Showing the properties window
        final JDialog component = setUpComponent();
        component.pack();
        component.setLocationRelativeTo(parent);

        Runnable r = new Runnable() {

            public void run() {
                component.setVisible(true);
            }
        };
        // Showing is done on the Swing event thread: directly if already there, otherwise queued,
        // so this method may return before the dialog is visible.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Can be used as a guide that historization
     * needs to be done
     */
    public boolean needHistorize() {
        return historizableActionHappened;
    }

    /**
     * Method for creating the appropriate table
     * by subclasses
     */
    protected abstract JTable createTable();

    /**
     * Method for setting table attributes specific for
     * reserved properties
     */
    protected abstract void setUpReservedProperties(JTable table);

    /**
     * Returns the string for the dialog's title
     */
    protected abstract String getTitle();

    /**
     * Returns the JComponent on which the dialog is
     * placed on
     */
    protected JComponent getParentComponent() {
        return parent;
    }

    /**
     * Returns the property accessor
     */
    protected PropertyContainer getTargetAccessor() {
        return targetAccessor;
    }

    /// Private methods for putting together the dialog
    private JDialog setUpComponent() {
        Window parentWindow = SwingUtilities.getWindowAncestor(parent);
        //--- Creating the component along with some listeners
        JDialog component = null;
        // The owner matches the ancestor's kind so the dialog stays tied to it; any other ancestor
        // is treated as a Frame.
        if (parentWindow instanceof JDialog) {
            component = new JDialog((Dialog) parentWindow);
        } else {
            component = new JDialog((Frame) parentWindow);
        }
        component.addWindowListener(createWindowListener());
        component.setTitle(getTitle());
        //--- Creating the layout
        component.getContentPane().setLayout(createComponentLayout());
        //--- Creating the property table
        JTable table = setUpPropertyTable();
        //--- Creating the dialogs elements
        CellConstraints cc = new CellConstraints();
        // Horizontal scrolling is off, so the two columns share the viewport width; matching the
        // viewport background hides the empty area below short tables.
        JScrollPane scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setBackground(table.getBackground());
        scroll.setMinimumSize(new Dimension(100, 200));
        JButton okButton = createOKButton(table, component);
        JButton cancelButton = createCancelButton(component);
        // Added after the OK button exists because the listener enables or disables it.
        table.getModel().addTableModelListener(createTableModelListener(table, okButton));
        //--- Adding the components
        component.getContentPane().add(scroll, cc.xyw(2, 2, 5));
        component.getContentPane().add(okButton, cc.xy(3, 4));
        component.getContentPane().add(cancelButton, cc.xy(5, 4));
        return component;
    }

    /**
     * Order matters: sorting comes after filling and reserved setup, and the blank row is appended
     * last so it stays at the bottom. That blank row is why the OK action expects one more row
     * than the target's property count and skips rows with a null key.
     */
    private JTable setUpPropertyTable() {
        JTable table = createTable();
        fillTable(table);
        setUpReservedProperties(table);
        sortTableData(table);
        ((DefaultTableModel) table.getModel()).fireTableStructureChanged();
        ((DefaultTableModel) table.getModel()).addRow(new Object[]{null, null});

        return table;
    }

    private FormLayout createComponentLayout() {

        FormLayout layout = new FormLayout("4dlu, fill:min:grow, min, 2dlu, min, fill:min:grow, 4dlu", //columns
                "4dlu, fill:min:grow, 2dlu, min, 4dlu"); //rows
        // Grouping columns 3 and 5 gives the OK and Cancel buttons the same width.
        layout.setColumnGroups(new int[][]{{3, 5}});

        return layout;
    }

    private void fillTable(JTable table) {
        for (Map.Entry<String, Object> entry : targetAccessor.propertySet()) {
            // Keys reported as non-visible are never shown; the OK action restores them
            // separately.
            if (!NonVisiblePropertyKey.isNonVisiblePropertyKey(entry.getKey())) {
                ((DefaultTableModel) table.getModel()).addRow(new Object[]{entry.getKey(), entry.getValue()});
            }
        }
    }

    private void sortTableData(JTable table) {
        // Sorts the model's row vectors in place by their key column; no model event is fired
        // here, so the caller fires a structure change afterwards.
        Vector<Vector<?>> vector = (Vector) ((DefaultTableModel) table.getModel()).getDataVector();
        Collections.sort(vector, new Comparator<Vector<?>>() {

            public int compare(Vector<?> o1, Vector<?> o2) {
                // Keys that are not Comparable compare as equal to everything, so they are not
                // moved relative to each other by this stable sort.
                if (o1.get(0) instanceof Comparable && o2.get(0) instanceof Comparable) {
                    return ((Comparable<Object>) o1.get(0)).compareTo(o2.get(0));
                }
                return 0;
            }
        });
    }

    private TableModelListener createTableModelListener(final JTable table, final JButton okButton) {
        return new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                boolean valid = true;
                // Runs on every model change; the loop stops at the first value column editor that
                // reports invalid, and OK is enabled only if none did.
                for (int i = 0; i < table.getRowCount() && valid; ++i) {
                    CellEditor editor = table.getCellEditor(i, 1);
                    if (editor != null && editor instanceof PropertyValidationSupport) {
                        valid = ((PropertyValidationSupport) editor).isValid();
                    }
                }
                okButton.setEnabled(valid);
            }
        };
    }

    private JButton createCancelButton(final JDialog component) {
        return new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent e) {
                // Just hides the dialog; the target and the history flag are left untouched.
                component.setVisible(false);
            }
        });
    }

    private JButton createOKButton(final JTable table, final JDialog component) {
        return new JButton(new AbstractAction("Ok") {

            public void actionPerformed(ActionEvent e) {
                TableCellEditor editor = table.getCellEditor();
                if (editor != null) {
                    // Commits a cell still being edited into the model, so the validation and copy
                    // below see the latest value.
                    editor.stopCellEditing();
                }
                for (int i = 0; i < table.getRowCount(); ++i) {
                    CellEditor cellEditor = table.getCellEditor(i, 1);
                    if (cellEditor instanceof PropertyValidationSupport) {
                        if (!((PropertyValidationSupport) cellEditor).isValid()) {
                            // An invalid cell aborts the whole action, leaving the dialog open and
                            // the target unchanged.
                            return;
                        }
                    }
                }
                // The table holds one extra blank row, so equal sizes mean count = rows - 1; for
                // example 3 properties and 4 rows pass on to the per-value comparison, while a
                // deleted or added row sets the flag at once.
                if (targetAccessor.propertyCount() != table.getRowCount() - 1) {
                    historizableActionHappened = true;
                } else {
                    for (int i = 0; i < table.getRowCount(); ++i) {
                        // Rows with a null key or value are skipped, which covers the blank row.
                        if (table.getValueAt(i, 0) != null && table.getValueAt(i, 1) != null && !table.getValueAt(i, 1).equals(targetAccessor.getProperty(table.getValueAt(i, 0).toString()))) {
                            historizableActionHappened = true;
                        }
                    }
                }

                //recover nonvisibleproperties. They are not shown to the user but should be available after editing
                Map<String, String> toAddBackProperties = new HashMap<String, String>();
                for (NonVisiblePropertyKey  gpk : NonVisiblePropertyKey.values()) {
                    String prop = (String) targetAccessor.getProperty(gpk.toString());
                    if (prop != null) {
                        toAddBackProperties.put(gpk.toString(), prop);
                    }
                }
                targetAccessor.clearProperties();

                //add back recovered data
                for (String key : toAddBackProperties.keySet()) {
                    targetAccessor.putProperty(key, toAddBackProperties.get(key));
                }
                // Every row with a key is written back, including rows whose value is null.
                for (int i = 0; i < table.getRowCount(); i++) {
                    if (table.getValueAt(i, 0) != null) {
                        targetAccessor.putProperty((String) table.getValueAt(i, 0), table.getValueAt(i, 1));
                    }
                }
                component.setVisible(false);
            }
        });
    }

    private WindowListener createWindowListener() {
        return new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                // Returns keyboard focus to the parent when the window is closed with the
                // title-bar control.
                parent.requestFocus();
            }
        };
    }

    /**
     * Reserved for subclasses to have the
     * table model's instance
     */
    protected DefaultTableModel createTableModel() {
        // Column 0 holds keys and column 1 values, the indices used throughout this class; it
        // starts with no rows.
        return new DefaultTableModel(new Object[]{"Property key", "Property value"}, 0);
    }
}
