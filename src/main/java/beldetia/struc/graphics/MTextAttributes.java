package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * Formatting of a run of text in an {@link MTextDocument}: its style set, sub/superscript level,
 * color, font, size factor and offsets.
 */
public class MTextAttributes implements Serializable {
    /**
     * All fields are final, so one instance can be shared by many sections, including those of
     * cloned documents.
     */
    private static final long serialVersionUID = 1L;

    /** Attributes of plain text in the default font. */
    public static final MTextAttributes DEFAULT = new MTextAttributes(0, 0, null, null, 1.0, 0.0, 0.0);

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont font;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * @param set style set number, 0 for the default style
     * @param subLevel 0 for normal text, negative for subscript, positive for superscript levels
     * @param foreground text color or null for the color of the box
     * @param font the font or null for the default font of the document
     * @param scale size factor applied to the font
     * @param dx horizontal offset before the run, in text units
     * @param dy vertical offset in font size units, positive upwards
     */
    public MTextAttributes(int set, int subLevel, Color foreground, MFont font, double scale, double dx,
            double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = foreground;
        this.font = font;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public int getSubLevel() {
        return subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * Returns the font of the run, or null if the document default is used.
     */
    public MFont getBaseFont() {
        return font;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MTextAttributes)) {
            return false;
        }
        MTextAttributes a = (MTextAttributes) o;
        // MTextDocument merges neighbouring runs only when this is true, so two runs differing in
        // any of the seven fields stay separate sections. Color and font may be null on either
        // side.
        return set == a.set && subLevel == a.subLevel && scale == a.scale && dx == a.dx && dy == a.dy
                && Objects.equals(foreground, a.foreground) && Objects.equals(font, a.font);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares.
        return Objects.hash(set, subLevel, foreground, font, scale, dx, dy);
    }
}
