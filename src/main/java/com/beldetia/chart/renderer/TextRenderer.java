package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renderer class for rendering labels.
 */
public class TextRenderer implements DataSetRenderer {

    public static final String PROPERTY_ORIENTATION = "orientation";
    public static final String PROPERTY_SELECTIVE_RENDERING = "selective";

    /**
     * The original size of the data points.
     */
    private transient int radius = 2;
    /**
     * Kept in step with radius by setSize; a radius of 2 gives a 5 pixel dot centred on the data
     * point.
     */
    private transient int diameter = 2*radius+1;

    /**
     * The background color of the text shape.
     */
    private Color backgroundColor = Color.white;

    /**
     * The outline color of the text shape.
     */
    private Color outlineColor = Color.gray;

    /**
     * The text color of the text shape.
     */
    private Color fontColor = Color.black;

    /**
     * Stores the already reserved locations.
     */
    private final List<Rectangle> reservedLocations = new ArrayList<Rectangle>();

    /**
     * 0 places the label to the upper right of the point, 1 places it vertically above the point;
     * any other value yields an empty box at the origin.
     */
    private int orientation = 0;
    /**
     * Padding in pixels added on each side of the text inside its box.
     */
    private static final int BOUNDS = 2;
    private final LabelRenderer renderer = new LabelRenderer();
    private boolean selective = false;

    @Override
    public void render(
        final Graphics graphics,
        final DataSet<?> source,
        final Transformer transformer) {
        // A copy is drawn on, so the rotations and colors set here do not leak into the caller's
        // graphics.
        final Graphics2D graphics2D = (Graphics2D) graphics.create();
        reservedLocations.clear();
        for (final DataSetEntry<?> entry : source) {
            final int x = transformer.getHorizontalPixel(entry.getLocation());
            final int y = transformer.getVerticalPixel(entry.getValue());
            Rectangle bounds = createBoundsFor(entry, x, y);
            // In selective mode a label that overlaps any earlier label is dropped entirely, along
            // with its dot.
            if (selective) {
                for (Rectangle rectangle : reservedLocations) {
                    if (bounds.intersects(rectangle)) {
                        bounds = null;
                        break;
                    }
                }
            } else {
                // Otherwise the box is moved upward until it clears each reserved box in turn; a
                // later shift can still land it on a box checked earlier.
                for (Rectangle rectangle : reservedLocations) {
                    while (bounds.intersects(rectangle)) {
                        // The smaller of the two overlaps, so a box overlapping by 3 from below
                        // moves up by 3, not by the full box height.
                        final int negativeYShift = (int) Math.min(
                                rectangle.getMaxY() - bounds.getMinY(),
                                bounds.getMaxY() - rectangle.getMinY());
                        bounds.setLocation(
                                bounds.x, bounds.y - negativeYShift);
                    }
                }
            }

            if (null != bounds) {
                graphics2D.setColor(fontColor);
                graphics2D.fillOval(x - radius, y - radius, diameter, diameter);
                // Reserved boxes are cleared at the start of each render call, so only labels
                // from the current call push later ones aside.
                reservedLocations.add(bounds);
                if (null != backgroundColor) {
                    graphics2D.setColor(backgroundColor);
                    graphics2D.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 3, 3);
                }

                if (null != outlineColor) {
                    graphics2D.setColor(outlineColor);
                    graphics2D.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 3, 3);
                }

                if (1 == orientation) {
                    // The leader line in vertical mode runs from the bottom centre of the box,
                    // matching the box centred on x.
                    graphics2D.drawLine((int)bounds.getCenterX(), bounds.y+bounds.height, x, y);
                    // Text is drawn rotated a quarter turn counterclockwise about the box corner,
                    // and the rotation is undone before the next entry.
                    graphics2D.rotate(-Math.PI/2, bounds.x, bounds.y);
                    graphics2D.setColor(fontColor);
                    // After rotation the box height becomes the text run, so starting at x minus
                    // height lays the text along the box, 2 pixels in from its edges.
                    renderer.drawText(graphics2D, bounds.x-bounds.height+2, bounds.y+2, entry.getData().toString());
                    graphics2D.rotate(Math.PI/2, bounds.x, bounds.y);
                } else {
                    graphics2D.drawLine(bounds.x, bounds.y+bounds.height, x, y);
                    graphics2D.setColor(fontColor);
                    renderer.drawText(graphics2D, bounds.x+2, bounds.y+2, entry.getData().toString());
                }
            }
        }
        graphics2D.dispose();
    }

    private Rectangle createBoundsFor(final DataSetEntry<?> entry, final int x, final int y) {
        int w = 0;
        int h = 0;
        int xx = 0;
        int yy = 0;
        final Dimension dim = renderer.getSize(entry.getData().toString());
        switch (orientation) {
        case 0:
            w = (int)dim.getWidth()+2*BOUNDS;
            h = (int)dim.getHeight()+2*BOUNDS;
            xx = x+BOUNDS;
            yy = y-h;
            break;
        case 1:
            // Width and height are swapped because the text is drawn vertically.
            w = (int)dim.getHeight()+2*BOUNDS;
            h = (int)dim.getWidth()+2*BOUNDS;
            xx = x-w/2;
            yy = y-h;
            break;
        default:
            break;
        }
        return new Rectangle(xx, yy, w, h);
    }

    /**
     * @param point
     *          the point to which we need the distance
     * @param source
     *          the set of samples
     * @param transformer
     *          The transformer to use.
     * @return the distance from the provided point to the source
     */
    @Override
    public double distance(final Point point, final DataSet<?> source, final Transformer transformer) {
        // Squared distances are compared and only the smallest is rooted; with no entries the
        // result is the square root of Double.MAX_VALUE.
        double result = Double.MAX_VALUE;

        for (final DataSetEntry<?> entry : source) {
            final int x = transformer.getHorizontalPixel(entry.getLocation());
            final int y = transformer.getVerticalPixel(entry.getValue());
            result = Math.min(
                result, Math.pow(x - point.x, 2)+Math.pow(y - point.y, 2));
        }
        return Math.sqrt(result);
    }

    /**
     * Sets the size of the samples.
     *
     * @param size The radius of the sample points.
     */
    public void setSize(final int size) {
        radius = size;
        diameter = 2*radius+1;
    }

    /**
     * Returns the background color of the shape.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color of the shape.
     */
    public void setBackgroundColor(final Color color) {
        backgroundColor = color;
    }

    /**
     * Returns the outline color of the shape.
     */
    public Color getOutlineColor() {
        return outlineColor;
    }

    /**
     * Sets the outline color of the shape.
     */
    public void setOutlineColor(final Color color) {
        outlineColor = color;
    }

    /**
     * Returns the text color of the shape.
     */
    public Color getFontColor() {
        return fontColor;
    }

    /**
     * Sets the text color of the shape.
     */
    public void setFontColor(final Color color) {
        fontColor = color;
    }

    @Override
    public void applyProperties(final Map<String, Object> properties) {
        if(properties != null) {
            if (properties.containsKey(PROPERTY_ORIENTATION)) {
                // The orientation value must be an Integer and the selective value a Boolean,
                // otherwise the cast throws.
                orientation = (Integer) properties.get(PROPERTY_ORIENTATION);
            }
            if (properties.containsKey(PROPERTY_SELECTIVE_RENDERING)) {
                selective = (Boolean) properties.get(PROPERTY_SELECTIVE_RENDERING);
            }
            if (properties.containsKey("background")) {
                backgroundColor = (Color) properties.get("background");
            }
            // A null foreground falls back to black because the dot and text are drawn with this
            // color unconditionally.
            if (properties.containsKey("foreground")) {
                fontColor = (Color) properties.get("foreground");
                if (null == fontColor) {
                    fontColor = Color.black;
                }
            }
            if (properties.containsKey("outline")) {
                outlineColor = (Color) properties.get("outline");
            }
            // A selection color overrides both outline and text color, and applies even when those
            // keys were also given.
            if (properties.containsKey("selectionColor")) {
                outlineColor = (Color) properties.get("selectionColor");
                fontColor = (Color) properties.get("selectionColor");
            }
        }
    }
}
