package beldetia.marvin.space.drawing.iface;

/**
 * A placement of a drawable: position, rotation (axis and angle in degrees) and scale, applied to
 * the current model-view by {@link #translate()}, {@link #rotate()} and {@link #scale()} between
 * {@link #push()} and {@link #pop()}.
 */
public interface ITransform {

    /**
     * Position that translate() moves the shape's origin to.
     */
    void setPos(float x, float y, float z);

    /** Rotation by the angle (degrees) around the axis (x, y, z). */
    void setRot(float x, float y, float z, float angle);

    void setScale(float x, float y, float z);

    /** Saves the current model-view. */
    void push();

    /** Restores the model-view saved by the last {@link #push()}. */
    void pop();

    /**
     * Call translate, rotate and scale in this order so scaling happens in the shape's own frame.
     */
    void translate();

    void rotate();

    void scale();

    /** The current model-view matrix, column-major 4x4. */
    float[] getViewMatrix();
}
