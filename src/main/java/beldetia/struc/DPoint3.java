package beldetia.struc;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * A point or vector in 3D space with double precision coordinates.
 */
public class DPoint3 implements Cloneable, Serializable {

    private static final long serialVersionUID = 6436402196823645139L;

    public double x;
    public double y;
    public double z;

    /**
     * Creates the origin.
     */
    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a copy of another point.
     */
    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Copies the coordinates of p into this point.
     */
    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /**
     * Adds p to this point (vector addition).
     */
    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    /**
     * Subtracts p from this point (vector subtraction).
     */
    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    /**
     * Multiplies every coordinate by s.
     */
    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public double distance(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y, dz = p.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Distance of the projections onto the xy plane.
     */
    public double distance2D(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the angle (in radians, -pi..pi) of the vector pointing from this point to (px, py)
     * in the xy plane, measured from the x axis.
     */
    public double angle2D(double px, double py) {
        // atan2 takes y first; a point straight above this one gives pi/2.
        return Math.atan2(py - y, px - x);
    }

    /**
     * Returns the angle (in radians, 0..pi) between this vector and the vector p, or 0 if either
     * of them has zero length.
     */
    public double angle3D(DPoint3 p) {
        // The product of the two squared lengths goes under one root, so a single sqrt gives
        // |a|·|b|.
        double l = Math.sqrt((x * x + y * y + z * z) * (p.x * p.x + p.y * p.y + p.z * p.z));
        if (l == 0) {
            return 0;
        }
        double c = (x * p.x + y * p.y + z * p.z) / l;
        // Clamped to [-1, 1] because rounding can push c just past 1 for parallel vectors, and
        // acos would then return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, c)));
    }

    /**
     * Rounds the coordinates to the given number of decimal places.
     */
    public void roundTo(int decimals) {
        // For example, decimals 2 gives f 100, so 1.23456 becomes 123 / 100 = 1.23. A negative
        // count rounds to tens, hundreds and so on.
        double f = Math.pow(10, decimals);
        x = Math.round(x * f) / f;
        y = Math.round(y * f) / f;
        z = Math.round(z * f) / f;
    }

    /**
     * Returns the projection onto the xy plane.
     */
    public Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }

    @Override
    public DPoint3 clone() {
        // Builds a new point instead of calling Object.clone, so no CloneNotSupportedException has
        // to be handled.
        return new DPoint3(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
