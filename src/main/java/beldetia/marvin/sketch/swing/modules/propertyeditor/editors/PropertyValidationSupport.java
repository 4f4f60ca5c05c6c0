package beldetia.marvin.sketch.swing.modules.propertyeditor.editors;

/**
 * A property cell editor that can tell whether its current value is acceptable.
 */
public interface PropertyValidationSupport {

    /**
     * True when the value now in the editor is acceptable as a property value.
     */
    boolean isValid();
}
