/*
 * Draws a text label for each data entry whose payload is an IntervalInfo, placed above or below
 * the entry's value pixel and spanning the interval's horizontal pixel range, with a bracket
 * marking the interval. render computes each label rectangle, then either drops it if it overlaps
 * an earlier label (selective mode) or shifts it vertically away from earlier labels, and passes
 * it to renderIntervalInfo, which draws it and records it in reservedLocations. That list is the
 * only state shared between entries, and each render call starts it empty; applyProperties sets
 * the colours and placement options that render reads.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.IntervalInfo;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

public class IntervalInfoRenderer implements DataSetRenderer {

    /**
     * Orientation of the rendered text label. Possibilities: HORIZONTAL, VERTICAL
     */
    public static final String PROPERTY_ORIENTATION = "orientation";
    /**
     * Only tooltips that do not overlap already rendered ones are rendered.
     * Possibilities: TRUE, FALSE
     */
    public static final String PROPERTY_SELECTIVE_RENDERING = "selective";
    /**
     * Position of the rendered text label. Possibilities: TOP, BOTTOM
     */
    public static final String PROPERTY_LOCATION = "location";
    /**
     * A null outline colour turns the bracket off; the text is still drawn.
     */
    private Color outlineColor = Color.lightGray;
    private Color fontColor = Color.black;
    /**
     * Label rectangles wider than this many pixels get the full bracket and narrower ones get a
     * single tick; a tenth of it (2 pixels) also shifts vertical text.
     */
    private static final int MINIMUM_INTERVAL_WIDTH = 20;
    /**
     * Grows with every label drawn and is cleared at the start of each render call.
     */
    private final List<Rectangle> reservedLocations = new ArrayList<Rectangle>();
    /**
     * Height in pixels of the bracket's ticks; each label rectangle reserves twice this on top of
     * the text height for the bracket.
     */
    private static final int SELECTION_HEIGHT = 4;
    /**
     * Compared against SwingConstants.TOP and BOTTOM when placing labels and brackets.
     */
    private int locationPolicy = SwingConstants.TOP;
    private int orientation = SwingConstants.HORIZONTAL;
    /**
     * When true, a label that would overlap an earlier one in the same render call is dropped
     * instead of moved.
     */
    private boolean selective = false;

    @Override
    public void render(Graphics g, DataSet<?> dataSet, Transformer transformer) {

        // Works on a copy of the graphics, so colour and rotation changes do not reach the caller;
        // the copy is disposed after the loop.
        Graphics2D g2d = (Graphics2D) g.create();
        // Overlap is tracked per call, so labels from an earlier paint never push these ones
        // aside.
        reservedLocations.clear();
        for (DataSetEntry<?> tvEntry : dataSet) {
            // Needs an exact class match, so entries with other payloads, including subclasses of
            // IntervalInfo, are skipped.
            if (tvEntry.getData().getClass().equals(IntervalInfo.class)) {
                IntervalInfo ii = (IntervalInfo) tvEntry.getData();
                int minX = transformer.getHorizontalPixel(ii.interval.getMin().doubleValue());
                int maxX = transformer.getHorizontalPixel(ii.interval.getMax().doubleValue());
                // The transformer may map max to the left of min, so the width is taken as an
                // absolute value and minX as the leftmost pixel.
                int width = Math.abs(maxX - minX);
                minX = Math.min(minX, maxX);
                int y = transformer.getVerticalPixel(tvEntry.getValue());

                int stringWidth = 0;
                // Vertical text is rotated a quarter turn, so its footprint swaps: the width
                // becomes the font height and the height becomes the string's advance width.
                if (orientation == SwingConstants.HORIZONTAL) {
                    stringWidth = g2d.getFontMetrics().stringWidth(ii.data.toString());
                } else {
                    stringWidth = g2d.getFontMetrics().getHeight();
                }
                int stringHeight = 0;
                if (orientation == SwingConstants.VERTICAL) {
                    stringHeight = g2d.getFontMetrics().stringWidth(ii.data.toString());
                } else {
                    stringHeight = g2d.getFontMetrics().getHeight();
                }

                // Centres a label wider than its interval: with width 10 and stringWidth 30, minX
                // moves left by 10, so the 30-pixel rectangle reaches 10 pixels past the interval
                // on each side.
                if (width < stringWidth) {
                    minX -= (stringWidth - width) / 2;
                }
                // For TOP the rectangle is lifted so its bottom edge sits on the entry's value
                // pixel; with font height 15 it is 23 pixels tall and y moves up by 23. For BOTTOM
                // its top edge stays on that pixel.
                if (locationPolicy == SwingConstants.TOP) {
                    y -= stringHeight + 2 * SELECTION_HEIGHT;
                }


                Rectangle toolTipRectangle = new Rectangle(minX, y, Math.max(width, stringWidth), stringHeight + 2 * SELECTION_HEIGHT);
                // Both branches end in renderIntervalInfo, which records the rectangle so that
                // later labels see it.
                if (selective) {
                    boolean reserved = isReserved(toolTipRectangle);
                    if (!reserved) {
                        renderIntervalInfo(g2d, ii, toolTipRectangle, locationPolicy, width);
                    }
                } else {
                    // Moves the rectangle in place, away from labels already drawn, before drawing
                    // it.
                    toolTipRectangle = getAvailableLocation(toolTipRectangle, locationPolicy);
                    renderIntervalInfo(g2d, ii, toolTipRectangle, locationPolicy, width);
                }
            }
        }
        g2d.dispose();
    }

    //if the tooltips are rendered selectively --> skip the ones overlapping already rendered tooltips
    private boolean isReserved(Rectangle toolTipRectangle) {
        // Returns at the first rectangle that intersects and gives false when nothing is recorded;
        // rectangles that only share an edge do not count as intersecting.
        boolean reserved = false;
        for (Rectangle reservedLocation : reservedLocations) {
            if (reservedLocation.intersects(toolTipRectangle)) {
                reserved = true;
                break;
            }
        }
        return reserved;
    }

    /**
     * Visits the recorded rectangles in list order and, while one intersects, shifts the label by
     * the smaller of the two vertical overlaps, down for BOTTOM and up for TOP; the argument
     * itself is changed and returned.
     */
    private Rectangle getAvailableLocation(Rectangle toolTipRectangle, int locationPolicy) {
        for (Rectangle reservedLocation : reservedLocations) {
            while (reservedLocation.intersects(toolTipRectangle)) {
                switch (locationPolicy) {
                    case SwingConstants.BOTTOM:
                        // Example: a recorded rectangle at y 100 to 123 and a label at y 110 to
                        // 133 give offsets 13 and 33, so BOTTOM moves the label to y 123, where it
                        // only touches the recorded one.
                        int offset = (int) Math.min(reservedLocation.getMaxY() - toolTipRectangle.getMinY(),
                                toolTipRectangle.getMaxY() - reservedLocation.getMinY());
                        toolTipRectangle.setLocation(toolTipRectangle.getLocation().x, toolTipRectangle.getLocation().y + offset);
                        break;
                    case SwingConstants.TOP:
                        // With the same rectangles, TOP first moves up 13 to y 97 to 120, which
                        // still overlaps; the next pass takes min(26, 20) = 20 and ends at y 77 to
                        // 100.
                        offset = (int) Math.min(reservedLocation.getMaxY() - toolTipRectangle.getMinY(),
                                toolTipRectangle.getMaxY() - reservedLocation.getMinY());
                        toolTipRectangle.setLocation(toolTipRectangle.getLocation().x, toolTipRectangle.getLocation().y - offset);
                        break;
                }
            }
        }

        return toolTipRectangle;
    }

    /**
     * Draws one label inside intervalRectangle, which render sized to hold the text plus 2 *
     * SELECTION_HEIGHT for the bracket, then reserves that rectangle. width is the interval's own
     * pixel width and can be smaller than the rectangle.
     */
    private void renderIntervalInfo(Graphics2D g2d, IntervalInfo ii, Rectangle intervalRectangle, int locationPolicy, int width) {
        GeneralPath generalPath = new GeneralPath();
        // The rectangle is centred on the interval, so this is the interval's left pixel.
        int startX = (int) (intervalRectangle.getCenterX() - width / 2);
        int startY = 0;
        Rectangle rectangleForText = new Rectangle();
        int sy = 0;
        int offsetX = 0;

        if (orientation == SwingConstants.HORIZONTAL) {
            rectangleForText.setSize(g2d.getFontMetrics().stringWidth(ii.data.toString()), g2d.getFontMetrics().getHeight());
            // Half the text width, so the text is centred on the rectangle's centre.
            offsetX = rectangleForText.width / 2;
        } else {
            rectangleForText.setSize(g2d.getFontMetrics().getHeight(), g2d.getFontMetrics().stringWidth(ii.data.toString()));
            // Rotated text lies to the left of its baseline point, so the baseline goes half the
            // font height right of centre, less 2 pixels.
            offsetX = -rectangleForText.width / 2 + MINIMUM_INTERVAL_WIDTH / 10;
        }

        if (locationPolicy == SwingConstants.TOP) {
            // TOP: the bracket grows upward from the rectangle's bottom edge and the text sits at
            // its top.
            sy = -SELECTION_HEIGHT;
            startY = (int) intervalRectangle.getMaxY();
            int offsetY = 0;
            if (orientation == SwingConstants.HORIZONTAL) {
                // Puts the baseline one max ascent below the top edge, so the tallest glyphs reach
                // that edge without crossing it.
                offsetY = g2d.getFontMetrics().getMaxAscent();
            } else {
                // Rotated text runs upward from its baseline point, so starting one string length
                // down makes it end at the top edge.
                offsetY = rectangleForText.height;
            }
            rectangleForText.setLocation((int) intervalRectangle.getCenterX() - offsetX,
                    intervalRectangle.y + offsetY);
        } else {
            // BOTTOM: the bracket grows downward from the top edge and the text sits at the
            // bottom.
            sy = SELECTION_HEIGHT;
            startY = (int) intervalRectangle.getMinY();
            int offsetY = 0;
            if (orientation == SwingConstants.HORIZONTAL) {
                // Raises the baseline by the max descent so that descenders stop at the bottom
                // edge.
                offsetY = (int) intervalRectangle.getHeight() - g2d.getFontMetrics().getMaxDescent();
            } else {
                offsetY = intervalRectangle.height;
            }
            rectangleForText.setLocation((int) intervalRectangle.getCenterX() - offsetX,
                    intervalRectangle.y + offsetY);
        }
        // Tests the label rectangle's width rather than the interval's, so a narrow interval with
        // a wide label still gets the full bracket, drawn across width.
        if (Math.abs(intervalRectangle.width) > MINIMUM_INTERVAL_WIDTH) {
            // The bracket has end ticks SELECTION_HEIGHT long, a line across the interval and a
            // middle nub reaching 2 * SELECTION_HEIGHT toward the text; for TOP with width 100 the
            // ends rise 4 pixels and the nub rises 8.
            generalPath.moveTo(startX, startY);
            generalPath.lineTo(startX, startY + sy);
            generalPath.lineTo(startX + width / 2, startY + sy);
            generalPath.lineTo(startX + width / 2, startY + 2 * sy);
            generalPath.lineTo(startX + width / 2, startY + sy);
            generalPath.lineTo(startX + width, startY + sy);
            generalPath.lineTo(startX + width, startY);
        } else {
            // Narrow case: one tick 2 * SELECTION_HEIGHT long at the centre.
            generalPath.moveTo(intervalRectangle.getCenterX(), startY);
            generalPath.lineTo(intervalRectangle.getCenterX(), startY + 2 * sy);
        }

        if (outlineColor != null) {
            g2d.setColor(outlineColor);
            g2d.draw(generalPath);
        }

        g2d.setColor(fontColor);

        if (orientation == SwingConstants.HORIZONTAL) {
            g2d.drawString(ii.data.toString(), rectangleForText.x, rectangleForText.y);
        } else {
            // Turns a quarter turn counterclockwise about the baseline point so the text reads
            // bottom to top, then turns back so that the next label is not rotated.
            g2d.rotate(-Math.PI / 2, rectangleForText.x, rectangleForText.y);
            g2d.drawString(ii.data.toString(), rectangleForText.x, rectangleForText.y);
            g2d.rotate(Math.PI / 2, rectangleForText.x, rectangleForText.y);
        }

        // Recorded after drawing, so later labels in this render call avoid it or are skipped.
        reservedLocations.add(intervalRectangle);
    }

    /**
     * Measures the distance to each entry's location and value pixel, not to the interval or its
     * label, keeping the smallest squared value and taking one root at the end; an empty data set
     * gives the square root of Double.MAX_VALUE.
     */
    @Override
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        double result = Double.MAX_VALUE;

        for (DataSetEntry<?> tvEntry : dataSet) {
            int x = transformer.getHorizontalPixel(tvEntry.getLocation());
            int y = transformer.getVerticalPixel(tvEntry.getValue());
            result = Math.min(result, Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
        }

        return Math.sqrt(result);
    }

    /**
     * @return the outline color of the text cartoon if rendered
     */
    public Color getOutlineColor() {
        return outlineColor;
    }

    /**
     * @param outlineColor the outline color of the text cartoon if rendered
     */
    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    /**
     * @return the rendered text string's color
     */
    public Color getFontColor() {
        return fontColor;
    }

    /**
     * @param fontColor the rendered text string's color
     */
    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * @return the location of the label relative to the interval
     */
    public int getLocationPolicy() {
        return locationPolicy;
    }

    /**
     * @param locationPolicy the location of the label relative to the interval
     */
    public void setLocationPolicy(int locationPolicy) {
        this.locationPolicy = locationPolicy;
    }

    /**
     * Only keys that are present change a setting, and the others keep their earlier values across
     * calls. Values must have the cast types, such as an Integer SwingConstants value for location
     * and orientation.
     */
    @Override
    public void applyProperties(Map<String, Object> properties) {
        if (properties != null) {
            if (properties.containsKey(PROPERTY_LOCATION)) {
                this.locationPolicy = ((Integer) properties.get(PROPERTY_LOCATION)).intValue();
            }

            if (properties.containsKey("foreground")) {
                fontColor = (Color) properties.get("foreground");
                // A null foreground falls back to black, while a null outline just turns the
                // bracket off.
                if (fontColor == null) {
                    fontColor = Color.black;
                }
            }
            if (properties.containsKey("outline")) {
                outlineColor = (Color) properties.get("outline");
            }
            if (properties.containsKey(PROPERTY_ORIENTATION)) {
                orientation = ((Integer) properties.get(PROPERTY_ORIENTATION)).intValue();
            }
            if (properties.containsKey(PROPERTY_SELECTIVE_RENDERING)) {
                selective = ((Boolean) properties.get(PROPERTY_SELECTIVE_RENDERING)).booleanValue();
            }
            // Checked last, so a selection colour overrides both the foreground and the outline.
            if (properties.containsKey("selectionColor")) {
                fontColor = (Color) properties.get("selectionColor");
                outlineColor = (Color) properties.get("selectionColor");
            }

        }

    }
}
