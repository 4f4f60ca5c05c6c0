package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * An extra label of an atom placed for painting: its text configuration, its centre and colour.
 */
public class ExtraLabelData {

    public final TeXGraphicsConfiguration config;
    /**
     * This is the anchor point, already offset so that the label's bounds are centred on the spot
     * chosen beside the symbol.
     */
    public final Point2D location;
    private final Color color;

    public ExtraLabelData(TeXGraphicsConfiguration config, Point2D location, Color color) {
        this.config = config;
        this.location = location;
        this.color = color;
    }

    public TeXGraphicsConfiguration getConfig() {
        return config;
    }

    public Point2D getLocation() {
        return location;
    }

    public Color getColor() {
        return color;
    }
}
