package beldetia.marvin.space;

import java.awt.Color;

/**
 * A pickable piece of a graphic component: the component as a whole, or one of its elements
 * (an atom, a bond, an arrow head) given by element type and index, optionally inside a part of
 * the component (a chain of a macromolecule). Labels read its description and colour.
 */
public class ComponentElement {

    private final GraphicComponent component;
    private final int componentPartId;
    private final int elementType;
    private final int elementIndex;
    /**
     * Description and colour are the only state that can change; the fields above are fixed at
     * construction.
     */
    private String description;
    private Color color;

    /** An element of the component itself (no part). */
    public ComponentElement(GraphicComponent component, int elementType, int elementIndex) {
        // -1 marks an element that belongs to no part.
        this(component, -1, elementType, elementIndex);
    }

    /** An element of a part of the component. */
    public ComponentElement(GraphicComponent component, int componentPartId, int elementType, int elementIndex) {
        this.component = component;
        this.componentPartId = componentPartId;
        this.elementType = elementType;
        this.elementIndex = elementIndex;
    }

    public GraphicComponent getComponent() {
        return component;
    }

    /** The part of the component the element is in, -1 for none. */
    public int getComponentPartId() {
        return componentPartId;
    }

    /** What the element is; the meaning of the codes belongs to the component class. */
    public int getElementType() {
        return elementType;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    /** Writes the element's position in scene coordinates into c (3 floats). */
    public void getCoordinates(float[] c) {
        // The component computes the position, so this element must belong to it; c needs room for
        // at least three floats.
        component.getCoordinates(this, c);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The colour a label of this element is drawn in, or null for the default. */
    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
