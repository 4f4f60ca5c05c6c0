package beldetia.marvin.space;

/**
 * Something of the scene the user can select, show or hide and restyle: a whole graphic component
 * (molecule, surface, pharmacophore point) or a part of a macromolecule (its water, ions, chains).
 * The selection tree and the event log address scene objects through this.
 */
public interface UsableObject {

    /** Where the object is: its cell, component and part. */
    UOID getId();

    /** True for a whole graphic component, false for a part of one. */
    boolean isGraphicComponent();

    /** The component itself, or the component the part belongs to. */
    GraphicComponent getGraphicComponent();

    boolean isVisible();

    void setVisible(boolean visible);

    void select();

    void unSelect();

    /** Sets a draw property ("DrawType", "ColorType", "Quality", ...) of this object. */
    void setDrawProperty(String name, String value) throws Exception;
}
