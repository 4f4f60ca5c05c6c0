package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

/**
 * Editor of a graphical object of the sketch (for example the text box under the cursor). The
 * panel loads the implementation by class name, calls {@link #init(SketchPanel)} once, then
 * {@link #setMObject(MObject)} whenever another object of its kind gets the focus;
 * {@link #beginEditing()} and {@link #endEditing()} bracket the time the editor is active.
 */
public interface MObjectEditor {

    /** Connects the editor to its panel. */
    void init(SketchPanel panel);

    /** Sets the object to edit. */
    void setMObject(MObject o);

    /**
     * Called when the editor becomes active on the object last given to setMObject.
     */
    void beginEditing();

    /**
     * Called when the editor stops being active; it closes the period opened by beginEditing.
     */
    void endEditing();

    /** Brings the editor's state up to date after the object changed through the keyboard. */
    void update();
}
