/*
 * Draws bubble entries as circles whose area follows each bubble's size, with an optional
 * background and outline, and finds the pixel distance from a point to the nearest bubble center.
 * applyProperties has to run before render. It clears the selection color on every call, while
 * outline, background, ratio and alpha keep their earlier values when their keys are missing. Both
 * render and distance place each bubble at the entry's location and value, mapped through the
 * Transformer.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.BubbleDataSource.Bubble;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Map;

public class BubbleRenderer implements DataSetRenderer {


    public static final String PROPERTY_RATIO = "ratio";
    public static final String PROPERTY_ALPHA = "alpha";

    /**
     * Extra scale factor applied to the computed radius; 1.0 leaves the radius unchanged.
     */
    private double ratio = 1.0;
    private int alpha = 255;

    /**
     * When set, this replaces each bubble's own fill color. It is reset to null at the start of
     * every applyProperties call.
     */
    private Color selectionColor = null;
    private Color outlineColor = null;
    private Color backgroundColor = null;

    public void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer) {

        Graphics2D g2d = (Graphics2D) graphics.create();

        for (DataSetEntry<?> entry : dataSet) {

            // The loop ends at the first entry that is not a Bubble, so later entries are not
            // drawn.
            if (!(entry.getData() instanceof Bubble)) {
                break;
            }
            Bubble bubble = (Bubble) entry.getData();

            int radius = calculateRadius(bubble, transformer);
            // Bubbles whose radius truncates to zero pixels are not drawn at all.
            if (radius == 0) {
                continue;
            }
            int x = transformer.getHorizontalPixel(entry.getLocation());
            int y = transformer.getVerticalPixel(entry.getValue());

            // Layers are drawn as background, then outline, then fill on top. With these offsets,
            // the background extends two pixels past the fill on the right and bottom.
            if (backgroundColor != null) {
                g2d.setColor(backgroundColor);
                g2d.fillOval(x - radius + 1, y - radius + 1, 2 * radius + 2, 2 * radius + 2);
            }
            if (outlineColor != null) {
                g2d.setColor(outlineColor);
                g2d.drawOval(x - radius, y - radius, 2 * radius + 1, 2 * radius + 1);
            }


            g2d.setColor(selectionColor != null ? selectionColor : bubble.getColor());


            g2d.setColor(new Color(
                    g2d.getColor().getRed(),
                    g2d.getColor().getGreen(),
                    g2d.getColor().getBlue(),
                    alpha));
            g2d.fillOval(x - radius, y - radius, 2 * radius + 1, 2 * radius + 1);
        }
        g2d.dispose();
    }

    /**
     * Treats size as a circle area in data units: r = sqrt(size / PI * horizontalRatio *
     * verticalRatio) * ratio, truncated to int. For example, size 314.16 with both ratios 1 and
     * ratio 1 gives radius 10.
     */
    private int calculateRadius(Bubble bubble, Transformer transformer) {


        double radius = bubble.getSize() / Math.PI;

        radius *= transformer.getHorizontalRatio();
        radius *= transformer.getVerticalRatio();

        radius = Math.sqrt(radius);

        radius *= ratio;

        return (int) radius;
    }

    /**
     * Compares squared distances to every entry's center and takes one square root at the end.
     * Entries are not checked for type, and an empty set returns the square root of
     * Double.MAX_VALUE.
     */
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        double result = Double.MAX_VALUE;

        for (DataSetEntry<?> entry : dataSet) {
            double x = transformer.getHorizontalPixel(entry.getLocation());
            double y = transformer.getVerticalPixel(entry.getValue());
            result = Math.min(result, Math.pow(x - point.x, 2.0) + Math.pow(y - point.y, 2.0));
        }

        return Math.sqrt(result);
    }

    public void applyProperties(Map<String, Object> renderingProperties) {
        selectionColor = null;
        if (renderingProperties != null) {
            if (renderingProperties.containsKey(PROPERTY_SELECTION_COLOR)) {
                selectionColor = (Color) renderingProperties.get(PROPERTY_SELECTION_COLOR);
            }
            if (renderingProperties.containsKey(PROPERTY_OUTLINE)) {
                outlineColor = (Color) renderingProperties.get(PROPERTY_OUTLINE);
            }
            if (renderingProperties.containsKey(PROPERTY_BACKGROUND)) {
                backgroundColor = (Color) renderingProperties.get(PROPERTY_BACKGROUND);
            }
            // The casts require ratio to be a Double and alpha to be an Integer.
            if (renderingProperties.containsKey(PROPERTY_RATIO)) {
                ratio = (Double) renderingProperties.get(PROPERTY_RATIO);
            }
            if (renderingProperties.containsKey(PROPERTY_ALPHA)) {
                alpha = (Integer) renderingProperties.get(PROPERTY_ALPHA);
            }

        }
    }
}
