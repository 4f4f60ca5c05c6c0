/*
 * Adapts a boolean molecule property for the property table, editing it with a check box: stored
 * values are unwrapped to a Boolean for the cell, and an edited Boolean is wrapped back into a new
 * MBooleanProp.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;
import beldetia.struc.prop.MBooleanProp;

import javax.swing.JCheckBox;

public class MBooleanPropEditor extends AbstractMPropEditor {
    private static final long serialVersionUID = 4884263557265424997L;

    public MBooleanPropEditor() {
        super(new JCheckBox());
    }

    @Override
    protected Object getJavaObject(MProp value) {
        return ((MBooleanProp) value).booleanValue();
    }

    @Override
    protected MProp fromJavaObject(Object value) {
        return new MBooleanProp((Boolean) value);
    }
    
    @Override
    protected boolean isEditableProperty() {
        return true;
    }

    /**
     * Only the type is checked: any Boolean passes, and so does null, because casting null never
     * throws.
     */
    @Override
    public boolean isValid(Object cellValue) {
        try {
            Boolean b = (Boolean) cellValue;
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }
}
