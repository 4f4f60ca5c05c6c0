package beldetia.marvin.sketch.swing.modules.propertyeditor;

/**
 * A dialog editing the key-value properties of an atom, bond or molecule.
 */
public interface PropertyEditorDialog {

    /** Shows the dialog. */
    void showDialog();

    /** Whether OK changed the properties, so the editor should record a history step. */
    boolean needHistorize();
}
