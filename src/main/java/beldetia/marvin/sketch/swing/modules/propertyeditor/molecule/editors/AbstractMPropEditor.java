package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.PropertyValidationSupport;
import beldetia.struc.MProp;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Table cell editor of a molecule property value ({@link MProp}): the cell shows the value as a
 * plain Java object, and the edited object is turned back into an MProp of the same kind.
 */
public abstract class AbstractMPropEditor extends DefaultCellEditor implements PropertyValidationSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Built on a check box, so the inherited editing works on Boolean cell values.
     */
    protected AbstractMPropEditor(JCheckBox box) {
        super(box);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // MProp values are unwrapped for the check box; anything else goes in unchanged.
        Object v = value instanceof MProp ? getJavaObject((MProp) value) : value;
        Component c = super.getTableCellEditorComponent(table, v, isSelected, row, column);
        // Read-only properties still open an editor, but it is disabled.
        c.setEnabled(isEditableProperty());
        return c;
    }

    /** The edited value as an MProp. */
    @Override
    public Object getCellEditorValue() {
        // Turned back into an MProp, so the table gets the kind of value it showed.
        return fromJavaObject(super.getCellEditorValue());
    }

    public boolean isValid() {
        // Checks the raw cell value, before it is turned into an MProp.
        return isValid(super.getCellEditorValue());
    }

    /** The plain Java value of the property shown in the cell. */
    protected abstract Object getJavaObject(MProp value);

    /** The property made from an edited cell value. */
    protected abstract MProp fromJavaObject(Object value);

    /** Whether the user may change the value. */
    protected abstract boolean isEditableProperty();

    /** Whether an edited cell value can be turned into a property. */
    public abstract boolean isValid(Object cellValue);
}
