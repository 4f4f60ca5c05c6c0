package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Intersections of bond lines with the outlines of labels and atom balls.
 */
public class BondGeometry {

    /**
     * @param shape the outline, flattened with the given flatness
     * @param line the segment
     * @return the points where the segment crosses the outline
     */
    public static List<Point2D> getIntersectionPoints(Shape shape, Line2D line, double flatness) {
        List<Point2D> points = new ArrayList<>();
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        // With a flatness given, the iterator turns curves into line segments, so only moveto,
        // lineto and close occur.
        for (PathIterator it = shape.getPathIterator(null, flatness); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
            } else if (type == PathIterator.SEG_LINETO) {
                addIntersection(points, line, lastX, lastY, c[0], c[1]);
                lastX = c[0];
                lastY = c[1];
            } else if (type == PathIterator.SEG_CLOSE) {
                // The closing edge back to the subpath start is tested as well, or crossings on
                // the last edge of an outline would be lost.
                addIntersection(points, line, lastX, lastY, startX, startY);
                lastX = startX;
                lastY = startY;
            }
        }
        return points;
    }

    /** @return the crossing of the segment and the outline furthest from the segment's first point, or null */
    public static Point2D getFurthestIntersectionPointFromLineP1(Shape shape, Line2D line, double flatness) {
        Point2D best = null;
        // Starting at -1 lets a crossing at distance zero win. With no crossings the result is
        // null.
        double bestDist = -1;
        for (Point2D p : getIntersectionPoints(shape, line, flatness)) {
            double d = p.distance(line.getP1());
            if (d > bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    private static void addIntersection(List<Point2D> points, Line2D line, double x1, double y1,
                                        double x2, double y2) {
        double px = line.getX1(), py = line.getY1();
        double rx = line.getX2() - px, ry = line.getY2() - py;
        double sx = x2 - x1, sy = y2 - y1;
        double denom = rx * sy - ry * sx;
        // Parallel or collinear edges give no crossing, even where they overlap the segment.
        if (Math.abs(denom) < 1e-12) {
            return;
        }
        // t is the position along the bond segment and u the position along the outline edge. Both
        // ends count, so a crossing at an outline vertex can be added twice.
        double t = ((x1 - px) * sy - (y1 - py) * sx) / denom;
        double u = ((x1 - px) * ry - (y1 - py) * rx) / denom;
        if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
            points.add(new Point2D.Double(px + t * rx, py + t * ry));
        }
    }
}
