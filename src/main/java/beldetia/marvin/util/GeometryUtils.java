package beldetia.marvin.util;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Plane geometry of shapes.
 */
public class GeometryUtils {

    /** Flatness used to follow curved outlines. */
    private static final double FLATNESS = 0.05;

    /** @return the points where the segment crosses the outline of the shape, in outline order */
    public static List<Point2D> intersection(Shape shape, Line2D.Double line) {
        // Curves are followed by line segments that stray at most 0.05 units from the outline. A
        // smaller value gives more exact points at more cost.
        return BondGeometry.getIntersectionPoints(shape, line, FLATNESS);
    }
}
