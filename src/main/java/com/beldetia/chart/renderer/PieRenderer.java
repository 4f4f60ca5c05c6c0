package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.PieDataSource;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;

/**
 * Renderer for Pie item objects attached to a data set.
 */
public class PieRenderer implements DataSetRenderer {
    /**
     * The alpha channel for the color of the pie.
     * Possibilities: 0-255
     */
    public static final String PROPERTY_ALPHA = "alpha";
    private int alpha = 255;
    
    /**
    * Color used for rendering the pie outline.
    */
    private Color outlineColor = Color.black;
    /** Text color, which is always black. */
    private final Color textColor = Color.black;

    @Override
    public void render(Graphics g, DataSet<?> dataSet, Transformer transformer) {

        Graphics2D g2d = (Graphics2D) g.create();
        for (DataSetEntry<?> tvEntry : dataSet) {
            if (tvEntry.getData() instanceof PieDataSource.Pie) {
                PieDataSource.Pie pieData = (PieDataSource.Pie) tvEntry.getData();
                // The ratio times getDiameter() / 2 gives the radius in pixels, taken from the
                // smaller axis ratio so the pie stays round.
                int diameter = (int) (Math.min(transformer.getHorizontalRatio(), transformer.getVerticalRatio()) * pieData.getDiameter() / 2d);
                int angle = 0;
                int span = 0;
                List<PieDataSource.Slice> slices = pieData.getSlices();
                Point2D.Double center = new Point2D.Double(
                        transformer.getHorizontalPixel(tvEntry.getLocation()),
                        transformer.getVerticalPixel(tvEntry.getValue()));
                Rectangle2D boundingBox = new Rectangle2D.Double(center.getX() - diameter, center.getY() - diameter,
                        diameter * 2, diameter * 2);
                for (PieDataSource.Slice slice : slices) {
                    // Spans are truncated to whole degrees, e.g. a slice of 1 out of 3 gets 120.
                    span = (int) (slice.getValue() * 360.0 / pieData.getSum());
                    // The last slice takes the rest of the circle, so rounding never leaves a gap;
                    // an earlier slice equal to the last one gets the rest too.
                    if (slice.equals(slices.get(slices.size() - 1))) {
                        // do not leave a gap
                        span = 360 - angle;
                    }
                    g2d.setColor(slice.getColor());
                    g2d.setColor(new Color(g2d.getColor().getRed(), g2d.getColor().getGreen(), g2d.getColor().getBlue(), alpha));
                    //Filling the pieslice
                    g2d.fillArc((int) boundingBox.getMinX(), (int) boundingBox.getMinY(), (int) boundingBox.getWidth(), (int) boundingBox.getHeight(), angle, span);
                    //Adding numbers
                    g2d.setColor(textColor);
                    // fillArc angles go counter-clockwise while screen y points down, so the label
                    // angle is taken as 360 minus the middle of the slice.
                    Point2D.Double point = pointOnCircle(diameter, 360 - angle - span / 2, center);
                    // Labels on the left of the pie end at the point and labels above it sit on
                    // the point, so text moves outward from the circle.
                    int x = (int) (point.getX() > center.getX() ? point.getX() : point.getX() - g2d.getFontMetrics().stringWidth((slice.getText())));
                    int y = (int) (point.getY() < center.getY() ? point.getY() - g2d.getFontMetrics().getDescent() : point.getY() + g2d.getFontMetrics().getAscent());
                    g2d.drawString(slice.getText(), x, y);
                    angle += span;
                }
                if (outlineColor != null) {
                    g2d.setColor(outlineColor);
                    g2d.drawOval(transformer.getHorizontalPixel(tvEntry.getLocation()) - diameter, transformer.getVerticalPixel(tvEntry.getValue()) - diameter, diameter * 2, diameter * 2);
                }
            }
        }

        g2d.dispose();
    }

    @Override
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        double result = Double.MAX_VALUE;

        for (DataSetEntry<?> tvEntry : dataSet) {
            double x =  transformer.getHorizontalPixel(tvEntry.getLocation());
            double y =  transformer.getVerticalPixel(tvEntry.getValue());
            
            double current = Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2);
            current = Math.sqrt(current);
            if (tvEntry.getData() instanceof PieDataSource.Pie) {
                PieDataSource.Pie pie = (PieDataSource.Pie) tvEntry.getData();
                // Subtracts the radius in pixels, scaled as in render, from the pixel distance;
                // points inside the pie can give negative values.
                current -= Math.min(transformer.getHorizontalRatio(), transformer.getVerticalRatio()) * pie.getDiameter() / 2.0;
            }
            result = Math.min(result, current);
        }

        return result;
    }

    @Override
    public void applyProperties(Map<String, Object> properties) {
        if (properties != null) {
            if (properties.containsKey("outline")) {
                outlineColor = (Color) properties.get("outline");
            }
            if (properties.containsKey(PROPERTY_ALPHA)) {
                alpha = (Integer) properties.get(PROPERTY_ALPHA);
            }
        }
    }
    
    /**
    * Computes a point on a circle at an angle relative to its center.
    *
    * @param radius The radius of the circle
    * @param angleInDegrees The angle at which to compute the point
    * @param origin The center of the circle
    * @return A point at the given angle on the circle
    */
    private static Point2D.Double pointOnCircle(double radius, double angleInDegrees, Point2D origin) {
        // Converting to radians
        double x = (radius * Math.cos(angleInDegrees * Math.PI / 180F)) + origin.getX();
        double y = (radius * Math.sin(angleInDegrees * Math.PI / 180F)) + origin.getY();
        return new Point2D.Double(x, y);
    }
}
