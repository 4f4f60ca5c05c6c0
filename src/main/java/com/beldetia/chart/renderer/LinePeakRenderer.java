/*
 * Draws each data entry as a vertical line from its value pixel to the pixel of a configurable
 * base value, and measures a point's distance to the nearest such line. applyProperties sets the
 * base value, which both methods read, and a selection colour that only render uses.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.Map;

public class LinePeakRenderer implements DataSetRenderer {

    public static final String PROPERTY_BASE_VALUE = "baseValue";
    private double baseValue = 0.0;
    /**
     * When null, lines use whatever colour the graphics passed in already has.
     */
    private transient Color lineColor;

    @Override
    public void render(Graphics g, DataSet<?> dataSet, Transformer transformer) {
        Graphics2D g2d = (Graphics2D) g.create();

        if (lineColor != null) {
            g2d.setColor(lineColor);
        }

        for (DataSetEntry<?> model : dataSet) {
            int x = transformer.getHorizontalPixel(model.getLocation());
            int y = transformer.getVerticalPixel(model.getValue());
            int y0 = transformer.getVerticalPixel(baseValue);
            g2d.drawLine(x, y, x, y0);
        }
        g2d.dispose();
    }

    @Override
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        // Stays at Double.MAX_VALUE for an empty data set.
        double distance = Double.MAX_VALUE;

        int baseY = transformer.getVerticalPixel(baseValue);
        for (DataSetEntry<?> tvEntry : dataSet) {
            int locX = transformer.getHorizontalPixel(tvEntry.getLocation());
            int valY = transformer.getVerticalPixel(tvEntry.getValue());
            // Distance to the whole segment between the value pixel and the base pixel, not just
            // to its end point.
            distance = Math.min(distance, Line2D.ptSegDist(locX, valY,
                    locX, baseY, point.x, point.y));
        }

        return distance;
    }

    @Override
    public void applyProperties(Map<String, Object> properties) {
        // Cleared on every call, so the selection colour applies only while a map that supplies it
        // is in effect; baseValue keeps its previous value when its key is absent.
        lineColor = null;
        if (properties != null) {
            if (properties.containsKey(PROPERTY_BASE_VALUE)) {
                baseValue = ((Double) properties.get(PROPERTY_BASE_VALUE)).doubleValue();
            }
            if (properties.containsKey("selectionColor")) {
                lineColor = (Color) properties.get("selectionColor");
            }
        }
    }
}
