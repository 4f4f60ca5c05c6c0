package beldetia.marvin.sketch.swing.canvas.guides;

/**
 * Direction of a guideline: a horizontal line has a fixed y, a vertical line a fixed x.
 */
public enum Orientation {
    HORIZONTAL,
    VERTICAL
}
