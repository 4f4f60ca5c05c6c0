package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Plane geometry used by the painters. Lines given as arrays are {x1, y1, x2, y2}; they are taken
 * as infinite lines through the two points.
 */
public class DrawingUtil {

    /** Free angles that differ from 120 degrees by less than this count as regular. */
    private static final double REGULAR_TOLERANCE = 0.1;

    /**
     * @return a line {x, y, x + dx, y + dy} from the crossing of the two lines along the bisector
     *         of the angle between their far ends
     */
    public static double[] calcAngleBisectingOf2Lines(double[] l1, double[] l2) {
        double[] c = calcIntersectPointOf2Lines(l1, l2);
        if (c == null) {
            // parallel lines: the bisector runs midway, in their direction
            double mx = (l1[0] + l2[0]) / 2, my = (l1[1] + l2[1]) / 2;
            // The bisector runs from midway between the two start points, along the first line's
            // direction.
            return new double[]{mx, my, mx + (l1[2] - l1[0]), my + (l1[3] - l1[1])};
        }
        double[] d1 = farDirection(l1, c);
        double[] d2 = farDirection(l2, c);
        // The sum of two unit vectors points along their bisector: (1,0) and (0,1) give (1,1).
        double bx = d1[0] + d2[0], by = d1[1] + d2[1];
        // Far ends pointing in opposite directions cancel to zero, so the perpendicular of the
        // first direction is used instead.
        if (Math.hypot(bx, by) < 1e-9) {
            bx = -d1[1];
            by = d1[0];
        }
        return new double[]{c[0], c[1], c[0] + bx, c[1] + by};
    }

    /** @return the crossing {x, y} of the two lines, or null for parallel lines */
    public static double[] calcIntersectPointOf2Lines(double[] l1, double[] l2) {
        double rx = l1[2] - l1[0], ry = l1[3] - l1[1];
        double sx = l2[2] - l2[0], sy = l2[3] - l2[1];
        double denom = rx * sy - ry * sx;
        // A near-zero cross product means the lines are parallel or coincident.
        if (Math.abs(denom) < 1e-12) {
            return null;
        }
        // t is the position along the first line and is not limited to 0..1, since the lines are
        // infinite. Lines (0,0)-(2,0) and (1,1)-(1,2) give t = 0.5, the point (1,0).
        double t = ((l2[0] - l1[0]) * sy - (l2[1] - l1[1]) * sx) / denom;
        return new double[]{l1[0] + t * rx, l1[1] + t * ry};
    }

    /** @return the crossing of the two lines, or null for parallel lines */
    public static DPoint3 calcIntersectPointOf2Lines(Line2D l1, Line2D l2) {
        double[] p = calcIntersectPointOf2Lines(
                new double[]{l1.getX1(), l1.getY1(), l1.getX2(), l1.getY2()},
                new double[]{l2.getX1(), l2.getY1(), l2.getX2(), l2.getY2()});
        return p == null ? null : new DPoint3(p[0], p[1], 0);
    }

    /** @return the angle (0 to pi) at the vertex between the directions to a and b */
    public static double calculateAngle2D(DPoint3 a, DPoint3 b, DPoint3 vertex) {
        double a1 = Math.atan2(a.y - vertex.y, a.x - vertex.x);
        double a2 = Math.atan2(b.y - vertex.y, b.x - vertex.x);
        // atan2 returns angles in -pi..pi, so the difference can exceed pi and the complement is
        // taken instead. Angles of 170 and -170 degrees differ by 340, giving 20.
        double d = Math.abs(a1 - a2);
        return d > Math.PI ? 2 * Math.PI - d : d;
    }

    /**
     * @return the side of the line p1-p2 the point lies on: 1 where the cross product
     *         (p2 - p1) x (p - p1) is positive, -1 where negative, 0 on the line
     */
    public static int getBondSideToPoint(DPoint3 p1, DPoint3 p2, DPoint3 p) {
        double cross = (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x);
        // A cross product within 1e-9 of zero counts as lying on the line.
        return cross > 1e-9 ? 1 : cross < -1e-9 ? -1 : 0;
    }

    /** @return the point at the given distance from a towards b */
    public static Point2D divideSegment(Point2D a, Point2D b, double distance) {
        double len = a.distance(b);
        // When the two points coincide, a new point at a is returned.
        if (len == 0) {
            return new Point2D.Double(a.getX(), a.getY());
        }
        // A distance longer than the segment or negative gives a point beyond b or behind a.
        double f = distance / len;
        return new Point2D.Double(a.getX() + (b.getX() - a.getX()) * f, a.getY() + (b.getY() - a.getY()) * f);
    }

    /**
     * @return the outline of a band of the given width around the bond, with round ends: six
     *         points for moveTo(0), quadTo(1, 2), lineTo(3), quadTo(4, 5) and closing
     */
    public static DPoint3[] getBondBounds(double width, DPoint3 a, DPoint3 b) {
        double len = Math.hypot(b.x - a.x, b.y - a.y);
        // A zero-length bond is given the direction (1,0) so the band still gets its round ends.
        double ux = len == 0 ? 1 : (b.x - a.x) / len, uy = len == 0 ? 0 : (b.y - a.y) / len;
        double h = width / 2;
        double nx = -uy * h, ny = ux * h;
        // Points 1 and 4 stand a full width beyond each end. A quadratic curve reaches half of
        // that, so each end bulges out by half the width.
        return new DPoint3[]{
                new DPoint3(a.x + nx, a.y + ny, 0),
                new DPoint3(a.x - ux * 2 * h, a.y - uy * 2 * h, 0),
                new DPoint3(a.x - nx, a.y - ny, 0),
                new DPoint3(b.x - nx, b.y - ny, 0),
                new DPoint3(b.x + ux * 2 * h, b.y + uy * 2 * h, 0),
                new DPoint3(b.x + nx, b.y + ny, 0)};
    }

    /**
     * @param bracket the graphical points of a bracket
     * @return {subscript baseline start, superscript baseline start}: the subscript at the lower
     *         right of the bracket, the superscript at its upper right
     */
    public static DPoint3[] calcScriptPosition(java.awt.geom.Rectangle2D subBounds,
                                               java.awt.geom.Rectangle2D superBounds, DPoint3[] bracket) {
        double maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (DPoint3 p : bracket) {
            // Null points in the bracket are skipped.
            if (p != null) {
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        double subHeight = subBounds != null ? subBounds.getHeight() : 0;
        double superHeight = superBounds != null ? superBounds.getHeight() : 0;
        // Each baseline is moved down half the script's height from the bracket's largest or
        // smallest y. A script 10 high at y 20 gets its baseline at 25.
        return new DPoint3[]{
                new DPoint3(maxX, maxY + subHeight / 2, 0),
                new DPoint3(maxX, minY + superHeight / 2, 0)};
    }

    /** @return the lower right corner of the S-group's brackets in molecule coordinates, or null without brackets */
    public static DPoint3 getSubScriptPosition(Sgroup sg) {
        double[] b = bracketBounds(sg);
        // Takes the largest x and the smallest y.
        return b == null ? null : new DPoint3(b[2], b[1], 0);
    }

    /** @return the upper right corner of the S-group's brackets in molecule coordinates, or null without brackets */
    public static DPoint3 getSuperscriptPosition(Sgroup sg) {
        double[] b = bracketBounds(sg);
        return b == null ? null : new DPoint3(b[2], b[3], 0);
    }

    /** @return true if three free angles are each close to 120 degrees */
    public static boolean regular(double[] diff) {
        for (double d : diff) {
            // The tolerance is in radians, about 5.7 degrees. The target is a full turn divided by
            // the number of angles, 120 degrees for three. An empty array counts as regular.
            if (Math.abs(d - 2 * Math.PI / diff.length) > REGULAR_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses among regular gaps between the bonds: the gap that starts at the bond of the highest
     * order, so that a new ligand goes beside the multiple bond.
     *
     * @param ang start angles of the gaps
     * @param types the bond types parallel to the gaps
     * @return the index of the chosen gap
     */
    public static int detDesBondIndex(double[] ang, int[] types) {
        int best = 0;
        // Only the shorter array's length is scanned. Ties keep the earlier gap, and empty arrays
        // give 0.
        for (int i = 1; i < Math.min(ang.length, types.length); i++) {
            if (types[i] > types[best]) {
                best = i;
            }
        }
        return best;
    }

    /** @return {minX, minY, maxX, maxY} of the S-group's bracket points, or null */
    private static double[] bracketBounds(Sgroup sg) {
        List<MBracket> brackets = sg.getBrackets();
        if (brackets == null || brackets.isEmpty()) {
            return null;
        }
        // The first point replaces these start values. A bracket without points leaves them
        // unchanged.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MBracket br : brackets) {
            for (int i = 0; i < br.getPointCount(); i++) {
                MPoint p = br.getPoint(i);
                DPoint3 q = p.getLocation();
                b[0] = Math.min(b[0], q.x);
                b[1] = Math.min(b[1], q.y);
                b[2] = Math.max(b[2], q.x);
                b[3] = Math.max(b[3], q.y);
            }
        }
        return b;
    }

    private static double[] farDirection(double[] l, double[] c) {
        double d1 = Math.hypot(l[0] - c[0], l[1] - c[1]);
        double d2 = Math.hypot(l[2] - c[0], l[3] - c[1]);
        // The end farther from the crossing sets the direction, so a crossing inside the segment
        // still picks the longer arm.
        double fx = d1 > d2 ? l[0] : l[2], fy = d1 > d2 ? l[1] : l[3];
        double len = Math.max(d1, d2);
        // A line whose ends both lie on the crossing has no direction and adds a zero vector.
        return len == 0 ? new double[]{0, 0} : new double[]{(fx - c[0]) / len, (fy - c[1]) / len};
    }
}
