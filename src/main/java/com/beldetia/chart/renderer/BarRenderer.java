/*
 * Draws each bar entry of a data set as a filled rectangle, with an optional outline and optional
 * value and name labels, and measures how far a screen point lies from those rectangles.
 * applyProperties sets the colors, alpha, label flags and number format that the next render uses,
 * so it has to run before render. Keys missing from the map keep their earlier values. Both render
 * and distance get their pixel rectangles from createRectangle, so drawing and hit testing use the
 * same geometry. Both also skip entries whose data is not a Bar.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.BarDataSource;
import com.beldetia.chart.dataset.BarDataSource.Bar;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.Map;

public class BarRenderer implements DataSetRenderer {

    /**
     * Map keys read by applyProperties, in addition to the color keys defined in DataSetRenderer.
     */
    public static final String PROPERTY_DISPLAY_NAME = "displayName";
    public static final String PROPERTY_DISPLAY_VALUE = "displayValue";
    public static final String PROPERTY_VALUE_DECIMAL_COUNT = "valueDecimalCount";
    public static final String PROPERTY_ALPHA = "alpha";

    private boolean displayName = false;
    private Color fontColor = Color.black;
    private Color outlineColor = Color.black;
    private Color backgroundColor;
    private Boolean displayValue = false;
    /**
     * Starts with two fixed decimals and digit grouping, so 1234.5 prints as "1,234.50", until a
     * decimal count property replaces the formatter.
     */
    private DecimalFormat formatter = new DecimalFormat("#,##0.00");
    /**
     * Alpha on the 0–255 scale of java.awt.Color; it is applied to both the fill and the outline.
     */
    private int alpha = 255;

    public void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer) {
        // Drawing happens on a copy, so color changes do not reach the caller's Graphics; the copy
        // is disposed after the loop.
        Graphics2D g2d = (Graphics2D) graphics.create();

        for (DataSetEntry<?> entry : dataSet) {
            if (!(entry.getData() instanceof BarDataSource.Bar)) {
                continue;
            }
            Bar bar = (Bar) entry.getData();
            Rectangle rect = createRectangle(bar, transformer);


            // The fill color is chosen in order: the bar's own color, replaced by backgroundColor
            // when that is set (the selection color also sets it), then rebuilt with the
            // configured alpha.
            g2d.setColor(bar.getColor());
            if (backgroundColor != null) {
                g2d.setColor(backgroundColor);
            }
            g2d.setColor(new Color(
                    g2d.getColor().getRed(),
                    g2d.getColor().getGreen(),
                    g2d.getColor().getBlue(),
                    alpha));
            g2d.fillRect(rect.x, rect.y, rect.width, rect.height);

            // The outline gets the same alpha as the fill.
            if (outlineColor != null) {
                g2d.setColor(new Color(
                    outlineColor.getRed(),
                    outlineColor.getGreen(),
                    outlineColor.getBlue(),
                    alpha));
                g2d.drawRect(rect.x, rect.y, rect.width, rect.height);
            }
            // Label baseline: when the bar's value equals its range minimum, the text goes one
            // font height below the rectangle's bottom edge; otherwise it goes one font height
            // above the top edge. For example, with font height 12 and rect.y 100, the first label
            // sits at y 88.
            g2d.setColor(fontColor);
            int y = bar.getData() == bar.getRange().getMin() ? (int) rect.getMaxY() + g2d.getFontMetrics().getHeight() : rect.y - g2d.getFontMetrics().getHeight();
            if (displayValue) {
                String text = formatter.format(bar.getData());
                // Centers the text by subtracting half its width from the rectangle's center;
                // stringWidth / 2 is integer division.
                int x = (int) (rect.getCenterX() - g2d.getFontMetrics().stringWidth(text) / 2);
                g2d.drawString(text, x, y);
                // Moving y one more font height in the same direction puts the name beyond the
                // value label; in the example above, the name is drawn at y 76.
                if (bar.getData() == bar.getRange().getMin()) {
                    y += g2d.getFontMetrics().getHeight();
                } else {
                    y -= g2d.getFontMetrics().getHeight();
                }
            }
            if (displayName) {
                int x = (int) (rect.getCenterX() - g2d.getFontMetrics().stringWidth(bar.getName()) / 2);
                g2d.drawString(bar.getName(), x, y);
            }

        }
        g2d.dispose();
    }

    /**
     * Returns 0 as soon as any bar contains the point. Otherwise it returns the smallest corner
     * distance over all bars, or Double.MAX_VALUE when the set holds no bars.
     */
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        //If the point is contained in a Rectangle shape return 0

        double distance = Double.MAX_VALUE;

        for (DataSetEntry<?> entry : dataSet) {
            if (!(entry.getData() instanceof BarDataSource.Bar)) {
                continue;
            }

            Rectangle rect = createRectangle((Bar) entry.getData(), transformer);
            if (rect.contains(point)) {
                return 0;
            }
            double newDistance = distanceOf(rect, point);
            if (newDistance <= distance) {
                distance = newDistance;
            }
        }

        return distance;
    }

    /**
     * Measures only to the four corners, not to the nearest edge. For rectangle 0,0,10,100 and
     * point 15,50, the result is about 50.2 (to the corners at x 10) rather than the gap of 5.
     */
    private static double distanceOf(Rectangle rect, Point point) {
        double result = Double.MAX_VALUE;

        if ((point.distance(new Point(rect.x, rect.y)) < result)) {
            result = point.distance(new Point(rect.x, rect.y));//top-left corner
        }
        if (point.distance(new Point(rect.x, rect.y + rect.height)) < result) {
            result = point.distance(new Point(rect.x, rect.y + rect.height));//bottom-left corner                        
        }
        if (point.distance(new Point(rect.x + rect.width, rect.y)) < result) {
            result = point.distance(new Point(rect.x + rect.width, rect.y));//top-right corner
        }
        if (point.distance(new Point(rect.x + rect.width, rect.y + rect.height)) < result) {
            result = point.distance(new Point(rect.x + rect.width, rect.y + rect.height));//bottom-right corner            
        }

        return result;
    }

    /**
     * A null map leaves every setting unchanged. Values are cast directly, so each key must map to
     * the type its cast expects: Boolean, Color or Integer.
     */
    public void applyProperties(Map<String, Object> renderingProperties) {
        if (renderingProperties == null) {
            return;
        }
        if (renderingProperties.containsKey(PROPERTY_DISPLAY_NAME)) {
            displayName = (Boolean) renderingProperties.get(PROPERTY_DISPLAY_NAME);
        }
        if (renderingProperties.containsKey(PROPERTY_DISPLAY_VALUE)) {
            displayValue = (Boolean) renderingProperties.get(PROPERTY_DISPLAY_VALUE);
        }
        if (renderingProperties.containsKey(PROPERTY_FOREGROUND)) {
            // A null foreground falls back to black. A null background or outline instead switches
            // that layer off in render.
            fontColor = (Color) renderingProperties.get(PROPERTY_FOREGROUND);
            if (fontColor == null) {
                fontColor = Color.black;
            }
        }
        if (renderingProperties.containsKey(PROPERTY_BACKGROUND)) {
            backgroundColor = (Color) renderingProperties.get(PROPERTY_BACKGROUND);
        }
        if (renderingProperties.containsKey(PROPERTY_OUTLINE)) {
            outlineColor = (Color) renderingProperties.get(PROPERTY_OUTLINE);
        }
        // The selection color replaces both the outline and the background. Because it is applied
        // after them, it wins when a map holds all three keys.
        if (renderingProperties.containsKey(PROPERTY_SELECTION_COLOR)) {
            outlineColor = (Color) renderingProperties.get(PROPERTY_SELECTION_COLOR);
            backgroundColor = (Color) renderingProperties.get(PROPERTY_SELECTION_COLOR);
        }
        if (renderingProperties.containsKey(PROPERTY_VALUE_DECIMAL_COUNT)) {
            formatter = createFormatter((Integer) renderingProperties.get(PROPERTY_VALUE_DECIMAL_COUNT));
        }
        if (renderingProperties.containsKey(PROPERTY_ALPHA)) {
            alpha = (Integer) renderingProperties.get(PROPERTY_ALPHA);
        }
    }

    /**
     * Maps the bar's domain and range bounds to pixels and normalises them with min and abs, so
     * the rectangle is valid whichever way the transformer orients each axis. For example, y1 300
     * and y2 120 give y 120 and height 180.
     */
    private static Rectangle createRectangle(Bar bar, Transformer transformer) {
        int x1 = transformer.getHorizontalPixel(bar.getDomain().getMin());
        int x2 = transformer.getHorizontalPixel(bar.getDomain().getMax());
        int y1 = transformer.getVerticalPixel(bar.getRange().getMin());
        int y2 = transformer.getVerticalPixel(bar.getRange().getMax());
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Builds a pattern with the given number of zero digits after the point: 3 gives "#,##0.000",
     * while 0 or a negative count gives "#,##0" with no decimal point.
     */
    private static DecimalFormat createFormatter(int valueDecimalCount) {

        StringBuilder builder = new StringBuilder("#,##0");
        if (valueDecimalCount > 0) {
            builder.append('.');
        }
        for (int i = 0; i < valueDecimalCount; ++i) {
            builder.append('0');
        }

        return new DecimalFormat(builder.toString());
    }
}
