package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table editing the arguments of a service configuration; see {@link ArgumentEditorFactory}.
 */
class ArgumentTable extends JTable implements ServiceArgumentEditor {

    private static final long serialVersionUID = -7391664260409466862L;

    /**
     * These indexes must match the column order given to the model.
     */
    static final int TYPE = 0, NAME = 1, INPUT = 2, VALUE = 3;

    private final boolean editableList;
    private final List<Class<?>> types;

    /**
     * The model converts the text typed in the Value column, and the choices of the Type and
     * Input columns, into the argument of the row.
     */
    private final class Model extends DefaultTableModel {

        private static final long serialVersionUID = 1709006779312004342L;

        Model() {
            super(new Object[] {"Type", "Name", "Input", "Value"}, 0);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Type is editable only for an editable list; the other columns are always editable.
            return column != TYPE || editableList;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Taken before any change, so the property event carries the previous argument.
            Object old = getValueAt(row, VALUE);
            // Text from the cell editor arrives as a String and is turned into an argument.
            // Arguments given directly are stored as they are.
            if (column == VALUE && !(value instanceof ServiceArgument)) {
                value = ArgumentEditorFactory.createArgument(input(row), type(row), (String) value);
                // The new argument inherits the alias of the one it replaces.
                rename((ServiceArgument<?>) value, row);
            } else if (column == TYPE || column == INPUT) {
                super.setValueAt(value, row, column);
                // A new type may not offer the current input, so the preferred input of the type
                // is used instead.
                if (!ArgumentEditorFactory.getInputs(type(row)).contains(input(row))) {
                    super.setValueAt(ArgumentEditorFactory.getInputs(type(row)).get(0), row, INPUT);
                }
                // a typed value or expression is kept; a placeholder of a sketch input is not
                boolean typed = old != null && (old.getClass() == ServiceArgument.class
                        || old instanceof beldetia.marvin.services.ChemicalTermsArgument);
                value = ArgumentEditorFactory.createArgument(input(row), type(row),
                        typed ? ArgumentEditorFactory.getText((ServiceArgument<?>) old) : null);
                rename((ServiceArgument<?>) value, row);
                // The Type or Input choice is already stored above; what remains is to store the
                // rebuilt argument in Value.
                column = VALUE;
            }
            super.setValueAt(value, row, column);
            // Fired for every edit, including Name edits where old and new are the same argument.
            ArgumentTable.this.firePropertyChange("serviceArgument", old, getValueAt(row, VALUE));
        }

        private void rename(ServiceArgument<?> argument, int row) {
            if (argument != null) {
                ServiceArgument<?> old = (ServiceArgument<?>) getValueAt(row, VALUE);
                argument.setAlias(old == null ? null : old.getAlias());
            }
        }

        private String input(int row) {
            Object input = getValueAt(row, INPUT);
            // A row without an input uses the preferred input of its type.
            return input == null ? ArgumentEditorFactory.getInputs(type(row)).get(0) : input.toString();
        }

        private Class<?> type(int row) {
            return (Class<?>) getValueAt(row, TYPE);
        }
    }

    ArgumentTable(boolean editableList, Set<Class<?>> supportedClasses) {
        this.editableList = editableList;
        // Null means no supported types. Types are sorted by simple name for the Type chooser.
        this.types = new ArrayList<Class<?>>(supportedClasses == null
                ? Collections.<Class<?>>emptySet() : supportedClasses);
        Collections.sort(types, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> a, Class<?> b) {
                return a.getSimpleName().compareTo(b.getSimpleName());
            }
        });
        setModel(new Model());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setFillsViewportHeight(true);
        // Commits a pending edit when the table loses focus, so a typed value is not lost when
        // another control is used.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        if (editableList) {
            JPopupMenu popup = new JPopupMenu();
            popup.add(new AbstractAction("Add argument") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    addArgument();
                }
            });
            popup.add(new AbstractAction("Remove argument") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    removeSelectedArgument();
                }
            });
            setComponentPopupMenu(popup);
        }
    }

    /** Appends an argument of the first supported type with a constant value. */
    void addArgument() {
        // Takes the last type of the sorted list, or String when no types are supported.
        Class<?> type = types.isEmpty() ? String.class : types.get(types.size() - 1);
        // The name comes from the row count: with two rows the new one is "arg3". After removals a
        // name can repeat.
        getModel().addRow(new Object[] {type, "arg" + (getRowCount() + 1), ArgumentEditorFactory.CONSTANT, null});
        // Both values are null, and PropertyChangeSupport still fires in that case.
        firePropertyChange("serviceArgument", null, null);
    }

    /** Removes the selected argument, if any. */
    void removeSelectedArgument() {
        int row = getSelectedRow();
        if (row >= 0) {
            // Stops an edit in progress so it is not written into a row that was removed or
            // shifted.
            if (getCellEditor() != null) {
                getCellEditor().cancelCellEditing();
            }
            getModel().removeRow(row);
            firePropertyChange("serviceArgument", null, null);
        }
    }

    @Override
    public DefaultTableModel getModel() {
        return (DefaultTableModel) super.getModel();
    }

    /** Shows classes by simple name and arguments by their text; made on first use. */
    private TableCellRenderer renderer;

    /**
     * One renderer instance serves every cell.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (renderer != null) {
            return renderer;
        }
        return renderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                if (value instanceof Class) {
                    setText(((Class<?>) value).getSimpleName());
                } else if (value instanceof ServiceArgument) {
                    setText(ArgumentEditorFactory.getText((ServiceArgument<?>) value));
                } else {
                    super.setValue(value);
                }
            }
        };
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (column == TYPE) {
            JComboBox<Class<?>> combo = new JComboBox<Class<?>>(types.toArray(new Class<?>[0]));
            combo.setRenderer(new javax.swing.DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                        int index, boolean selected, boolean focus) {
                    return super.getListCellRendererComponent(list,
                            value instanceof Class ? ((Class<?>) value).getSimpleName() : value, index, selected, focus);
                }
            });
            return new DefaultCellEditor(combo);
        } else if (column == INPUT) {
            // The inputs offered depend on the row's current type.
            Class<?> type = (Class<?>) getModel().getValueAt(row, TYPE);
            return new DefaultCellEditor(new JComboBox<String>(
                    ArgumentEditorFactory.getInputs(type).toArray(new String[0])));
        } else if (column == VALUE) {
            return new DefaultCellEditor(new javax.swing.JTextField()) {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int r, int c) {
                    // The editor starts from the argument's text rather than its toString.
                    return super.getTableCellEditorComponent(table,
                            value instanceof ServiceArgument ? ArgumentEditorFactory.getText((ServiceArgument<?>) value) : value,
                            selected, r, c);
                }
            };
        }
        return super.getCellEditor(row, column);
    }

    @Override
    public JComponent getEditor() {
        return this;
    }

    @Override
    public List<ServiceArgument<?>> getServiceArguments() {
        List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();
        for (int row = 0; row < getModel().getRowCount(); row++) {
            arguments.add(argument(row));
        }
        return arguments;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceArgument<?> argument(int row) {
        ServiceArgument<?> argument = (ServiceArgument<?>) getModel().getValueAt(row, VALUE);
        Class type = (Class<?>) getModel().getValueAt(row, TYPE);
        if (argument == null) {
            // nothing typed: the input's own argument (a sketch based one), or a constant given
            // before the call
            Object input = getModel().getValueAt(row, INPUT);
            argument = ArgumentEditorFactory.createArgument(input != null ? input.toString()
                    : ArgumentEditorFactory.getInputs(type).get(0), type, null);
        }
        // Falls back to a constant with no value, of the row's type.
        if (argument == null) {
            argument = ServiceArgument.createArgumentAs(null, type);
        }
        Object name = getModel().getValueAt(row, NAME);
        argument.setName(name == null ? null : name.toString().trim());
        return argument;
    }

    @Override
    public void setServiceArguments(List<ServiceArgument<?>> arguments) {
        // Drops an edit in progress so it is not applied to the new rows.
        if (getCellEditor() != null) {
            getCellEditor().cancelCellEditing();
        }
        getModel().setRowCount(0);
        for (ServiceArgument<?> argument : arguments) {
            // addRow stores the argument directly, without the conversion done in the model's
            // setValueAt.
            getModel().addRow(new Object[] {argument.getType(), argument.getName(),
                    ArgumentEditorFactory.getInput(argument), argument});
        }
        firePropertyChange("serviceArgument", null, arguments);
    }

    /**
     * Valid when every argument has a type and a name, and its value, if given, is valid.
     */
    @Override
    public boolean hasValidArguments() {
        for (int row = 0; row < getModel().getRowCount(); row++) {
            Object name = getModel().getValueAt(row, NAME);
            ServiceArgument<?> value = (ServiceArgument<?>) getModel().getValueAt(row, VALUE);
            if (getModel().getValueAt(row, TYPE) == null || name == null || name.toString().trim().isEmpty()
                    || (value != null && !value.isValid())) {
                return false;
            }
        }
        return true;
    }
}
