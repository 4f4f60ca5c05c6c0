package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.util.Map;

/**
 * Renderer for simply rendering points.
 */
public class PointRenderer implements DataSetRenderer {

    /** Property for point size. */
    public static final String PROPERY_RADIUS = "radius";
    /** Property for point shape. */
    public static final String PROPERY_POINT_SHAPE = "pointType";

    /** Point shape details. */
    public enum PointShape {

        /** Point. */
        POINT,
        /** Triangle around the plot point. */
        TRIANGLE,
        /** Cross at the plot point. */
        CROSS,
        /** Rectangle around the plot point. */
        RECTANGLE,
        /** Small circle at the plot point. */
        CIRCLE
    }
    /** Point radius. */
    protected transient int radius = 2;
    /** Point diameter. */
    protected transient int diameter = 2 * radius + 1;
    /**
     * Null keeps the colour the graphics already has.
     */
    private transient Color dotColor;
    /** Point shape. */
    private PointShape pointShape = PointShape.POINT;
    /** Selection. */
    protected boolean selection = false;

    @Override
    public void render(Graphics graphics, final DataSet<?> dataSet, final Transformer transformer) {

        final Graphics2D graphics2 = (Graphics2D) graphics.create();

        if (dotColor != null) {
            graphics2.setColor(dotColor);
        }

        for (DataSetEntry<?> entry : dataSet) {
            final int cx = transformer.getHorizontalPixel(entry.getLocation());
            final int cy = transformer.getVerticalPixel(entry.getValue());

            paintPoint(graphics2, cx, cy, entry);
        }
        graphics2.dispose();
    }

    @Override
    public void applyProperties(Map<String, Object> properties) {

        dotColor = null;
        if (properties != null) {
            if (properties.containsKey("foreground")) {
                dotColor = (Color) properties.get("foreground");
            }
            if (properties.containsKey(PROPERY_RADIUS)) {
                final int size = (Integer) properties.get(PROPERY_RADIUS);
                setSize(size);
            }
            // The selection flag is reset on every call that has no selection colour.
            if (properties.containsKey("selectionColor")) {
                dotColor = (Color) properties.get("selectionColor");
                selection = true;
            } else {
                selection = false;
            }
            if (properties.containsKey(PROPERY_POINT_SHAPE)) {
                pointShape = (PointShape) properties.get(PROPERY_POINT_SHAPE);
            }
        }
    }

    /**
     * Paints a point.
     * @param gr Graphics2D object.
     * @param x X coordinate of the point in pixels.
     * @param y Y coordinate of the point in pixels.
     * @param entry actual data set entry.
     */
    protected void paintPoint(Graphics2D gr, int x, int y, DataSetEntry<?> entry) {

        switch (pointShape) {
            case CROSS:
                gr.drawLine(x - radius, y, x + radius, y);
                gr.drawLine(x, y - radius, x, y + radius);
                break;
            case POINT:
                // Ovals and rectangles are diameter = 2 * radius + 1 pixels wide, so the point
                // lies on the centre pixel.
                gr.fillOval(x - radius, y - radius, diameter, diameter);
                break;
            case RECTANGLE:
                gr.fillRect(x - radius, y - radius, diameter, diameter);
                break;
            case TRIANGLE:
                Polygon p = new Polygon(
                        new int[]{x - radius, x, x + radius},
                        new int[]{y + radius, y - radius, y + radius},
                        3);
                gr.fill(p);
                break;
            case CIRCLE:
                // Unlike the other shapes, CIRCLE only draws an outline.
                gr.drawOval(x - radius, y - radius, diameter, diameter);
                break;
        }
    }

    @Override
    public double distance(Point point, final DataSet<?> dataSet, final Transformer transformer) {

        double result = Double.MAX_VALUE;

        for (DataSetEntry<?> tvEntry : dataSet) {
            final double cx = transformer.getHorizontalPixel(tvEntry.getLocation());
            final double cy = transformer.getVerticalPixel(tvEntry.getValue());
            result = Math.min(result, Math.pow(cx - point.x, 2) + Math.pow(cy - point.y, 2));
        }
        return Math.sqrt(result);
    }

    /**
     * Set the rendered point sizes radius.
     * @param radius Point size.
     */
    public void setSize(int radius) {
        // The diameter has to be updated with the radius, because paintPoint uses both.
        this.radius = radius;
        this.diameter = 2 * radius + 1;
    }
}
