/*
 * Fills the region traced by each difference set in a data set, colored by which series is larger
 * and drawn with one shared alpha. createShapes turns every entry into one path, and render pairs
 * path i with entry i to choose its color. distance always returns Double.MAX_VALUE, so in
 * ChartRenderer.getNearest these sets are never a direct hit and never nearer than the limit.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DifferenceSet;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DifferenceRenderer implements DataSetRenderer {
    public static final String PROPERTY_ALPHA = "alpha";
    public static final String PROPERTY_FIRST_LARGER_COLOR = "firstLargerColor";
    public static final String PROPERTY_SECOND_LARGER_COLOR = "secondLargerColor";

    /**
     * A null color leaves the current Graphics color in place. A set without a matching color is
     * then filled with whatever color was current, such as the caller's color or the previous
     * set's color.
     */
    private Color firstLargerColor;
    private Color secondLargerColor;
    private int alpha = 255;

    public void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer) {
        Graphics2D g2d = (Graphics2D) graphics.create();
        List<GeneralPath> areas = createShapes(dataSet, transformer);
        for (int i = 0; i< areas.size(); ++i) {
            // Entries are cast to DifferenceSet here and in createShapes, so the data set must
            // hold only difference sets.
            DifferenceSet differenceSet = (DifferenceSet) dataSet.get(i).getData();
            if (firstLargerColor != null && differenceSet.getType() == DifferenceSet.Type.FIRST_LARGER) {
                g2d.setColor(firstLargerColor);
            }
            if (secondLargerColor != null && differenceSet.getType() == DifferenceSet.Type.SECOND_LARGER) {
                g2d.setColor(secondLargerColor);
            }
            // The alpha is applied to whichever color is current at this point.
            g2d.setColor(new Color(
                    g2d.getColor().getRed(),
                    g2d.getColor().getGreen(),
                    g2d.getColor().getBlue(),
                    alpha));
            // A difference set with no points produces a null path, which is skipped here.
            if (areas.get(i) != null) {
                g2d.fill(areas.get(i));
            }
        }

        g2d.dispose();
    }

    /**
     * Each path starts with moveTo at the first point, then adds a lineTo for every point, the
     * first included. Graphics2D.fill closes each open path implicitly when render fills it.
     */
    private List<GeneralPath> createShapes(DataSet<?> dataSet, Transformer transformer) {
        ArrayList<GeneralPath> result = new ArrayList<GeneralPath>();
        GeneralPath path = null;
        for (DataSetEntry<?> entry: dataSet) {
            DifferenceSet differenceSet = (DifferenceSet) entry.getData();
            for (DataSetEntry<Double> e: differenceSet.getSet()) {
                if (path == null) {
                    path = new GeneralPath();
                    path.moveTo(transformer.getHorizontalPixel(e.getLocation()), transformer.getVerticalPixel(e.getValue()));
                }
                path.lineTo(transformer.getHorizontalPixel(e.getLocation()), transformer.getVerticalPixel(e.getValue()));
            }
            result.add(path);
            path = null;
        }
        return result;
    }

    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        return Double.MAX_VALUE;
    }

    /**
     * Keys missing from the map keep their earlier values; a null map changes nothing.
     */
    public void applyProperties(Map<String, Object> renderingProperties) {
        if (renderingProperties != null) {
            if (renderingProperties.containsKey(PROPERTY_ALPHA)) {
                alpha = (Integer) renderingProperties.get(PROPERTY_ALPHA);
            }
            if (renderingProperties.containsKey(PROPERTY_FIRST_LARGER_COLOR)) {
                firstLargerColor = (Color) renderingProperties.get(PROPERTY_FIRST_LARGER_COLOR);
            }
            if (renderingProperties.containsKey(PROPERTY_SECOND_LARGER_COLOR)) {
                secondLargerColor = (Color) renderingProperties.get(PROPERTY_SECOND_LARGER_COLOR);
            }
        }
    }
}
