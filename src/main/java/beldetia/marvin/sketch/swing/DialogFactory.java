package beldetia.marvin.sketch.swing;

/**
 * Makes one kind of sketcher dialog for a sketch panel.
 * @param <T> the dialog type
 */
public interface DialogFactory<T> {

    /** Sets the panel the dialogs work for; call before creating one. */
    void setSketchPanel(SketchPanel panel);

    /** Creates a new dialog (not yet shown). */
    T createDialog();

    /** Creates a dialog and opens it. */
    void showDialog();
}
