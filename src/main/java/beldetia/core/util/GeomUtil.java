package beldetia.core.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Plane geometry helpers for drawing and editing: points along segments, rotated directions,
 * angles of the bonds around an atom, bonds crossing a bracket segment and bounding corners.
 * Angles are in radians, counterclockwise in the x-y plane.
 */
public final class GeomUtil {

    private static final double TWO_PI = 2 * Math.PI;
    /** Tolerance of coordinate comparisons. */
    private static final double EPS = 1e-6;
    /** Largest z difference at which a bond and a segment still count as crossing in 3D. */
    private static final double Z_TOLERANCE = 0.5;

    private GeomUtil() {
    }

    /**
     * Returns the point {@code p1 + t * (p2 - p1)}: t = 0 gives p1, t = 1 gives p2.
     */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double t) {
        // t outside [0, 1] extrapolates past p1 or p2; t = 0.5 gives the midpoint.
        return new DPoint3(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y),
                p1.z + t * (p2.z - p1.z));
    }

    /**
     * Rotates the vector from {@code center} to {@code p} in the x-y plane by {@code sign * angle},
     * scales it by {@code length} and returns the x and y of the point it reaches from center.
     *
     * @param center the pivot
     * @param p the point giving the start direction and distance
     * @param length scale factor of the distance
     * @param sign 1 for counterclockwise, -1 for clockwise rotation
     * @param angle rotation angle
     * @return {x, y} of the new point
     */
    public static float[] getNextDirection(DPoint3 center, DPoint3 p, int length, int sign,
            double angle) {
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        // E.g. sign -1 and angle π/2 turn the direction (1, 0) into (0, -1).
        double a = sign * angle;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // length scales the existing distance rather than setting it: p at distance 2 with length
        // 3 lands at distance 6.
        return new float[] {
            (float) (center.x + length * (dx * cos - dy * sin)),
            (float) (center.y + length * (dx * sin + dy * cos))
        };
    }

    /**
     * Chooses the bonds of an atom whose directions define where a new ligand goes. The last bond
     * of the atom is taken as the new ligand and left out.
     *
     * @return two arrays: element 1 holds the indexes (in the atom's bond list) of the other
     *         bonds; element 0 holds their bond types, parallel to element 1, when any of them is
     *         a multiple bond, and is empty otherwise
     */
    public static int[][] bondIndices1(MolAtom a) {
        // The last bond is the new ligand; an atom without bonds gives 0 rather than -1, so both
        // arrays are empty.
        int n = Math.max(a.getBondCount() - 1, 0);
        int[] indexes = new int[n];
        int[] types = new int[n];
        boolean multiple = false;
        for (int i = 0; i < n; i++) {
            indexes[i] = i;
            types[i] = a.getBond(i).getType();
            // Any type other than 1 sets the flag.
            multiple |= types[i] != 1;
        }
        // Bond types are returned only when some differ from 1, so callers must check element 0's
        // length before indexing it.
        return new int[][] {multiple ? types : new int[0], indexes};
    }

    /**
     * Returns the direction angles, in [0, 2π), of the given bonds of an atom as seen from it.
     *
     * @param bondIndexes indexes into the atom's bond list
     */
    public static double[] bondAngles(MolAtom a, int[] bondIndexes) {
        double[] ang = new double[bondIndexes.length];
        for (int i = 0; i < ang.length; i++) {
            MolAtom b = a.getBond(bondIndexes[i]).getOtherAtom(a);
            // atan2 gives (-π, π]; negatives move up by 2π, e.g. -π/2 becomes 3π/2, so results lie
            // in [0, 2π).
            ang[i] = normalize(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
        }
        return ang;
    }

    /**
     * Sorts the angles increasingly, permuting the parallel index arrays the same way, and returns
     * the free angle from each angle to the next one counterclockwise (the last wraps around to
     * the first). A single angle gets a full turn.
     *
     * @param ang bond angles, sorted in place
     * @param indexes parallel bond indexes, permuted in place
     * @param extra parallel bond data permuted in place, or null
     */
    public static double[] calcAngleDiffs(double[] ang, int[] indexes, int[] extra) {
        int n = ang.length;
        for (int i = 1; i < n; i++) {
            // Insertion sort, stable, so equal angles keep their order; fine for the few bonds of
            // one atom.
            for (int j = i; j > 0 && ang[j - 1] > ang[j]; j--) {
                swap(ang, j, j - 1);
                swap(indexes, j, j - 1);
                if (extra != null) {
                    swap(extra, j, j - 1);
                }
            }
        }
        double[] diff = new double[n];
        for (int i = 0; i < n; i++) {
            // Sorted angles {0, π/2, π} give {π/2, π/2, π}: the last wraps to 0 + 2π. One angle
            // gives 2π, none gives an empty array.
            diff[i] = i + 1 < n ? ang[i + 1] - ang[i] : ang[0] + TWO_PI - ang[i];
        }
        return diff;
    }

    /**
     * Sorts the free angles increasingly, permuting the start angles and the parallel index arrays
     * the same way, so the largest gap comes last.
     *
     * @param extra parallel bond data, or null
     */
    public static void sortDiffs(double[] diff, double[] ang, int[] indexes, int[] extra) {
        for (int i = 1; i < diff.length; i++) {
            // Stable as well, so equal gaps keep their angular order and a largest gap ends up
            // last.
            for (int j = i; j > 0 && diff[j - 1] > diff[j]; j--) {
                swap(diff, j, j - 1);
                swap(ang, j, j - 1);
                swap(indexes, j, j - 1);
                if (extra != null) {
                    swap(extra, j, j - 1);
                }
            }
        }
    }

    /**
     * Finds the largest free angle between the bonds of an atom in the x-y plane.
     *
     * @return {start angle, width}: the gap runs counterclockwise from the start angle; an atom
     *         with at most one bond has a full turn starting at its bond (or at 0)
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        int n = a.getBondCount();
        int[] indexes = new int[n];
        for (int i = 0; i < n; i++) {
            indexes[i] = i;
        }
        double[] ang = bondAngles(a, indexes);
        if (n == 0) {
            // No bonds: the whole turn is free, starting at angle 0.
            return new double[] {0, TWO_PI};
        }
        double[] diff = calcAngleDiffs(ang, indexes, null);
        int best = 0;
        for (int i = 1; i < n; i++) {
            // Strict comparison keeps the first of equally large gaps in sorted angle order.
            if (diff[i] > diff[best]) {
                best = i;
            }
        }
        return new double[] {ang[best], diff[best]};
    }

    /**
     * Returns the bonds (of the given ones) that cross the segment p1-p2 in the x-y plane. With
     * {@code use3D} a bond must also lie within a small z distance of the segment at the crossing.
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds, DPoint3 p1, DPoint3 p2,
            boolean use3D) {
        List<MolBond> result = new ArrayList<>();
        for (MolBond b : bonds) {
            DPoint3 q1 = b.getAtom1().getLocation();
            DPoint3 q2 = b.getAtom2().getLocation();
            double rx = p2.x - p1.x;
            double ry = p2.y - p1.y;
            double sx = q2.x - q1.x;
            double sy = q2.y - q1.y;
            // 2D cross product of the two directions; near zero the lines are parallel or
            // collinear, and such bonds never count, even when they overlap the segment.
            double den = rx * sy - ry * sx;
            if (Math.abs(den) < EPS) {
                continue; // parallel
            }
            // t is the position of the crossing along p1-p2, u along the bond; both must lie in
            // [0, 1], with EPS slack so touching at an end still counts.
            double t = ((q1.x - p1.x) * sy - (q1.y - p1.y) * sx) / den;
            double u = ((q1.x - p1.x) * ry - (q1.y - p1.y) * rx) / den;
            if (t < -EPS || t > 1 + EPS || u < -EPS || u > 1 + EPS) {
                continue;
            }
            if (use3D) {
                // z of each line at the crossing point, interpolated by t and u.
                double zp = p1.z + t * (p2.z - p1.z);
                double zq = q1.z + u * (q2.z - q1.z);
                if (Math.abs(zp - zq) > Z_TOLERANCE) {
                    continue;
                }
            }
            result.add(b);
        }
        return result.toArray(new MolBond[0]);
    }

    /**
     * Tells whether the four points are the corners (in any order) of a rectangle with sides
     * parallel to the axes.
     */
    public static boolean isRectangle(DPoint3 p1, DPoint3 p2, DPoint3 p3, DPoint3 p4) {
        DPoint3[] p = {p1, p2, p3, p4};
        DPoint3 tl = findTopLeft(p);
        DPoint3 br = findBottomRight(p);
        // y grows upwards here, so tl has the larger y; a width or height within EPS of zero is no
        // rectangle.
        if (br.x - tl.x < EPS || tl.y - br.y < EPS) {
            return false;
        }
        // Every corner of the bounding box must be matched by one of the points within EPS.
        double[][] corners = {{tl.x, tl.y}, {br.x, tl.y}, {tl.x, br.y}, {br.x, br.y}};
        for (double[] c : corners) {
            boolean found = false;
            for (DPoint3 q : p) {
                found |= Math.abs(q.x - c[0]) < EPS && Math.abs(q.y - c[1]) < EPS;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Returns the top left corner (smallest x, largest y) of the bounding box of the points. */
    public static DPoint3 findTopLeft(DPoint3[] p) {
        // An empty array leaves the infinities in place; z is always 0.
        double x = Double.POSITIVE_INFINITY;
        double y = Double.NEGATIVE_INFINITY;
        for (DPoint3 q : p) {
            x = Math.min(x, q.x);
            y = Math.max(y, q.y);
        }
        return new DPoint3(x, y, 0);
    }

    /** Returns the bottom right corner (largest x, smallest y) of the bounding box of the points. */
    public static DPoint3 findBottomRight(DPoint3[] p) {
        double x = Double.NEGATIVE_INFINITY;
        double y = Double.POSITIVE_INFINITY;
        for (DPoint3 q : p) {
            x = Math.max(x, q.x);
            y = Math.min(y, q.y);
        }
        return new DPoint3(x, y, 0);
    }

    /**
     * Returns the smallest parameter u, along the axis where o1 has u = 0 and o2 has u = 1, of the
     * atoms of the molecules.
     */
    public static double getMinUFor(DPoint3 o1, DPoint3 o2, List<Molecule> mols) {
        // No atoms gives positive infinity.
        double min = Double.POSITIVE_INFINITY;
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                min = Math.min(min, axisParameter(o1, o2, m.getAtom(i)));
            }
        }
        return min;
    }

    /**
     * Returns the largest parameter u, along the axis where o1 has u = 0 and o2 has u = 1, of the
     * atoms of the molecules.
     */
    public static double getMaxUFor(DPoint3 o1, DPoint3 o2, List<Molecule> mols) {
        // No atoms gives negative infinity.
        double max = Double.NEGATIVE_INFINITY;
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                max = Math.max(max, axisParameter(o1, o2, m.getAtom(i)));
            }
        }
        return max;
    }

    /** Removes the caret characters (formatting marks) from a text; null gives "". */
    public static String removeCaret(String s) {
        return s == null ? "" : s.replace("^", "");
    }

    private static double axisParameter(DPoint3 o1, DPoint3 o2, MolAtom a) {
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        // o1 and o2 must differ, or len2 is 0 and the result is not finite.
        double len2 = dx * dx + dy * dy + dz * dz;
        // Projection onto the axis over its squared length, e.g. o1 (0,0,0), o2 (2,0,0) and an
        // atom at x = 3 give u = 1.5.
        return ((a.getX() - o1.x) * dx + (a.getY() - o1.y) * dy + (a.getZ() - o1.z) * dz) / len2;
    }

    private static double normalize(double a) {
        return a < 0 ? a + TWO_PI : a;
    }

    private static void swap(double[] a, int i, int j) {
        double t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
