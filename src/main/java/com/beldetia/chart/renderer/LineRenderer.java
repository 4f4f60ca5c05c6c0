/*
 * Joins the data entries, in iteration order, into one polyline through their location and value
 * pixels, and can close it down to a base value and fill that area; the drawing colour gets an
 * adjustable alpha. distance finds the nearest segment between consecutive entries.
 * applyProperties sets the colour, base value, fill flag and alpha that render reads.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.Map;

public class LineRenderer implements DataSetRenderer {

    /**
     * When null, the graphics' current colour is used, with alpha still applied.
     */
    private transient Color lineColor;
    /**
     * The value down to which the area below the line is filled
     */
    public static final String PROPERTY_BASE_VALUE = "baseValue";
    /**
     * Set this true to fill the area below the line
     * Possibilities: TRUE, FALSE
     */
    public static final String PROPERTY_COLOR_AREA = "colorArea";
    /**
     * The alpha channel for the color of the line and the area below it
     * Possibilities: 0-255
     */
    public static final String PROPERTY_ALPHA = "alpha";
    private double baseValue = 0.0;
    private boolean colorArea = false;
    /**
     * Applied to whichever colour is in effect, where 255 is opaque; the Color constructor rejects
     * values outside 0 to 255.
     */
    private int alpha = 255;

    @Override
    public void render(Graphics g, DataSet<?> dataSet, Transformer transformer) {
        // Returning early here keeps the get(0) and get(size - 1) calls below from running on an
        // empty set.
        if (dataSet.isEmpty()) {
            return;
        }

        Graphics2D g2d = (Graphics2D) g.create();

        GeneralPath generalPath = null;

        for (DataSetEntry<?> tvEntry : dataSet) {
            if (generalPath == null) {
                generalPath = new GeneralPath();
                generalPath.moveTo(
                        transformer.getHorizontalPixel(tvEntry.getLocation()),
                        transformer.getVerticalPixel(tvEntry.getValue()));
            } else {
                generalPath.lineTo(
                        transformer.getHorizontalPixel(tvEntry.getLocation()),
                        transformer.getVerticalPixel(tvEntry.getValue()));
            }
        }

        if (generalPath == null) {
            return;
        }

        // Closes the outline: down to the base value under the last entry, across to the first
        // entry's x, and back up to the first point, using get(0) and get(size - 1) for the two
        // ends.
        if (colorArea) {
            generalPath.lineTo(
                    transformer.getHorizontalPixel(dataSet.get(dataSet.size() - 1).getLocation()),
                    transformer.getVerticalPixel(baseValue));
            generalPath.lineTo(
                    transformer.getHorizontalPixel(dataSet.get(0).getLocation()),
                    transformer.getVerticalPixel(baseValue));
            generalPath.lineTo(
                    transformer.getHorizontalPixel(dataSet.get(0).getLocation()),
                    transformer.getVerticalPixel(dataSet.get(0).getValue()));
        }

        if (lineColor != null) {
            g2d.setColor(lineColor);
        }
        // Rebuilds the colour with the configured alpha; for example, an opaque blue with alpha
        // 128 becomes half transparent.
        g2d.setColor(new Color(g2d.getColor().getRed(), g2d.getColor().getGreen(), g2d.getColor().getBlue(), alpha));

        g2d.draw(generalPath);

        if (colorArea) {
            // The fill comes after the outline and uses the same closed path, so with alpha below
            // 255 the outline and fill overlap.
            g2d.fill(generalPath);
        }

        g2d.dispose();
    }

    @Override
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        double distance = Double.MAX_VALUE;

        // The -1 starting values make the first entry only record a previous point; a segment is
        // measured only when both of the previous point's pixels are positive.
        int oldX = -1, oldY = -1;
        for (DataSetEntry<?> tvEntry : dataSet) {
            int locX = transformer.getHorizontalPixel(tvEntry.getLocation());
            int valY = transformer.getVerticalPixel(tvEntry.getValue());

            if (oldX > 0 && oldY > 0) {
                distance = Math.min(distance, Line2D.ptSegDist(locX, valY,
                        oldX, oldY, point.x, point.y));
            }
            oldX = locX;
            oldY = valY;
        }

        // Double.MAX_VALUE when no segment was measured, as with fewer than two entries.
        return distance;
    }

    @Override
    public void applyProperties(Map<String, Object> properties) {
        // Cleared on each call, so a selection colour is dropped unless supplied again, while the
        // other settings keep their values when their keys are missing. Unboxing a null value for
        // baseValue, colorArea or alpha throws NullPointerException.
        lineColor = null;
        if (properties != null) {
            if (properties.containsKey("selectionColor")) {
                lineColor = (Color) properties.get("selectionColor");
            }
            if (properties.containsKey(PROPERTY_BASE_VALUE)) {
                baseValue = (Double) properties.get(PROPERTY_BASE_VALUE);
            }
            if (properties.containsKey(PROPERTY_COLOR_AREA)) {
                colorArea = (Boolean) properties.get(PROPERTY_COLOR_AREA);
            }
            if (properties.containsKey(PROPERTY_ALPHA)) {
                alpha = (Integer) properties.get(PROPERTY_ALPHA);
            }
        }
    }
}
