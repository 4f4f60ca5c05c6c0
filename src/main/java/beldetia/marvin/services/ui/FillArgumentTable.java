package beldetia.marvin.services.ui;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.ServiceArgument;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table giving the values of the arguments before a service call: one row per argument with its
 * name and the argument; the value of an argument that is not dynamic is typed as text and
 * converted to the argument's type. See {@link ArgumentEditorFactory}.
 */
class FillArgumentTable extends JTable implements ServiceArgumentEditor {

    /**
     * Serialized form of this table class.
     */
    private static final long serialVersionUID = 6000738419315287734L;

    FillArgumentTable() {
        setModel(new DefaultTableModel(new Object[] {"Name", "Value"}, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the value column can be edited, and a dynamic argument is never typed over.
                return column == 1 && !(getValueAt(row, 1) instanceof DynamicArgument);
            }

            @Override
            public void setValueAt(Object value, int row, int column) {
                // The row's previous argument, whose type, name and alias carry over to the new
                // one.
                ServiceArgument<?> old = (ServiceArgument<?>) getValueAt(row, 1);
                // A value that already is an argument is stored as it is; anything else is text
                // from the cell editor.
                if (!(value instanceof ServiceArgument)) {
                    String text = value == null ? "" : value.toString();
                    // Empty text for a non-String type gives an argument without a value, which
                    // hasValidArguments counts as missing; for String the empty text is itself a
                    // value.
                    ServiceArgument<?> argument = text.isEmpty() && !String.class.equals(old.getType())
                            ? null : ServiceArgument.createConstantFromString(text, old.getType());
                    // A failed conversion also falls back to an argument without a value of the
                    // old type.
                    if (argument == null) {
                        argument = copy(old, null);
                    }
                    argument.setName(old.getName());
                    argument.setAlias(old.getAlias());
                    value = argument;
                }
                super.setValueAt(value, row, column);
                // Fired from the table, which is the editor component, with the old and the new
                // argument.
                FillArgumentTable.this.firePropertyChange("serviceArgument", old, value);
            }
        });
        // Commits a half-typed value when the focus leaves the table, so getServiceArguments sees
        // it without pressing Enter.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ServiceArgument<?> copy(ServiceArgument<?> argument, Object value) {
        // The type is only known as Class<?>, so the raw cast is needed to make an argument of
        // that same type.
        return ServiceArgument.createArgumentAs(value, (Class) argument.getType());
    }

    @Override
    public DefaultTableModel getModel() {
        return (DefaultTableModel) super.getModel();
    }

    /** Shows arguments by their text; made on first use. */
    private TableCellRenderer renderer;

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // One renderer serves every cell.
        if (renderer != null) {
            return renderer;
        }
        return renderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                setText(value instanceof ServiceArgument
                        ? ArgumentEditorFactory.getText((ServiceArgument<?>) value) : String.valueOf(value));
            }
        };
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // The text field starts with the same text the renderer shows; the committed value is a
        // String that setValueAt converts.
        return new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int r, int c) {
                return super.getTableCellEditorComponent(table,
                        value instanceof ServiceArgument ? ArgumentEditorFactory.getText((ServiceArgument<?>) value) : value,
                        selected, r, c);
            }
        };
    }

    @Override
    public JComponent getEditor() {
        return this;
    }

    @Override
    public List<ServiceArgument<?>> getServiceArguments() {
        List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();
        for (int row = 0; row < getModel().getRowCount(); row++) {
            // Column 1 always holds a ServiceArgument, because setValueAt converts text before
            // storing it.
            arguments.add((ServiceArgument<?>) getModel().getValueAt(row, 1));
        }
        return arguments;
    }

    /**
     * Shows the given arguments; a constant argument is copied, so typing a value does not change
     * the descriptor.
     */
    @Override
    public void setServiceArguments(List<ServiceArgument<?>> arguments) {
        getModel().setRowCount(0);
        for (ServiceArgument<?> argument : arguments) {
            ServiceArgument<?> shown = argument;
            // Only the exact base class is copied; dynamic arguments and subclasses are shown as
            // the caller's own objects.
            if (!(argument instanceof DynamicArgument) && argument.getClass() == ServiceArgument.class) {
                shown = copy(argument, argument.getValue());
                shown.setName(argument.getName());
                shown.setAlias(argument.getAlias());
            }
            // The alias, when set, is the shown name.
            String name = argument.getAlias() != null ? argument.getAlias() : argument.getName();
            getModel().addRow(new Object[] {name, shown});
        }
    }

    /**
     * Valid when every argument is dynamic or has a value.
     */
    @Override
    public boolean hasValidArguments() {
        for (ServiceArgument<?> argument : getServiceArguments()) {
            if (!(argument instanceof DynamicArgument) && argument.getValue() == null) {
                return false;
            }
        }
        return true;
    }
}
