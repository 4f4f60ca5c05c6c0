package beldetia.core.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * Places new branches around an atom in 3D: the atom's bonds and the new branches together
 * take the directions of the ideal polyhedron of their number (linear, trigonal, tetrahedral,
 * trigonal bipyramidal, octahedral), turned to fit the existing bonds.
 */
public final class AtomBranchCoords {

    /**
     * Cosine of 30 degrees. (-0.5, ±S3, 0) are the unit vectors at 120 degrees from (1, 0, 0).
     */
    private static final double S3 = Math.sqrt(3) / 2;
    /**
     * Makes (±T, ±T, ±T) unit length: 3 · 1/3 = 1.
     */
    private static final double T = 1 / Math.sqrt(3);

    /**
     * Row i holds the unit directions for i + 1 bonds. The row used is total - 1, so a total above
     * 6 has no row.
     */
    private static final double[][][] POLYHEDRA = {
        {{1, 0, 0}},
        {{1, 0, 0}, {-1, 0, 0}},
        {{1, 0, 0}, {-0.5, S3, 0}, {-0.5, -S3, 0}},
        {{T, T, T}, {T, -T, -T}, {-T, T, -T}, {-T, -T, T}},
        {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-0.5, S3, 0}, {-0.5, -S3, 0}},
        {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}},
    };

    private AtomBranchCoords() {
    }

    /**
     * Computes the positions of {@code n} new branches of the atom.
     * @param center the atom; its present bonds keep their directions
     * @param n the number of new branches
     * @param length the distance of the new positions from the atom
     * @return the positions; every position is the atom's own location when the atom would get
     *         more than six bonds or has no free direction
     */
    public static DPoint3[] branchCoords3d(MolAtom center, int n, double length) {
        DPoint3 c = center.getLocation();
        List<double[]> existing = new ArrayList<>();
        for (int i = 0; i < center.getBondCount(); i++) {
            MolAtom o = center.getLigand(i);
            double[] v = {o.getX() - c.x, o.getY() - c.y, o.getZ() - c.z};
            // A ligand placed on the atom itself gives no direction. It is left out and does not
            // count towards the total.
            if (norm(v) > 1e-9) {
                existing.add(scale(v, 1 / norm(v)));
            }
        }
        int total = existing.size() + n;
        DPoint3[] result = new DPoint3[n];
        // With more than six directions in all, every new branch falls back to the atom's own
        // location.
        if (n <= 0 || total > POLYHEDRA.length) {
            for (int i = 0; i < n; i++) {
                result[i] = new DPoint3(c.x, c.y, c.z);
            }
            return result;
        }
        // fit lines the polyhedron up with the first one or two bonds only. Further bonds take
        // their nearest free directions below.
        double[][] dirs = fit(POLYHEDRA[total - 1], existing);
        boolean[] taken = new boolean[dirs.length];
        // Each bond, in bond order, claims the closest direction not yet taken (the largest dot
        // product). The directions left over go to the new branches.
        for (double[] e : existing) {
            int best = -1;
            for (int k = 0; k < dirs.length; k++) {
                if (!taken[k] && (best < 0 || dot(dirs[k], e) > dot(dirs[best], e))) {
                    best = k;
                }
            }
            taken[best] = true;
        }
        int r = 0;
        // dirs has total = existing + n entries, so exactly n are free and every result slot is
        // filled.
        for (int k = 0; k < dirs.length && r < n; k++) {
            if (!taken[k]) {
                result[r++] = new DPoint3(c.x + length * dirs[k][0], c.y + length * dirs[k][1], c.z + length * dirs[k][2]);
            }
        }
        return result;
    }

    /**
     * Turns the polyhedron so that its first direction points along the first existing bond and
     * its second direction lies in the plane of the first two bonds, on the side of the second.
     */
    private static double[][] fit(double[][] poly, List<double[]> existing) {
        double[][] d = new double[poly.length][];
        if (existing.isEmpty()) {
            for (int k = 0; k < poly.length; k++) {
                d[k] = poly[k].clone();
            }
            return d;
        }
        double[] e1 = existing.get(0);
        double[] p1 = poly[0];
        // A polyhedron with one direction has no second one. Any perpendicular serves as the
        // second axis.
        double[] p2 = poly.length > 1 ? poly[1] : perpendicular(p1);
        // target frame: x along e1, y towards the second bond (or any perpendicular direction)
        double[] y = existing.size() > 1 ? reject(existing.get(1), e1) : null;
        // A second bond parallel or opposite to the first spans no plane, so any perpendicular is
        // used.
        if (y == null || norm(y) < 1e-6) {
            y = perpendicular(e1);
        }
        y = scale(y, 1 / norm(y));
        double[] z = cross(e1, y);
        // source frame: x along p1, y towards p2
        double[] py = reject(p2, p1);
        if (norm(py) < 1e-6) {
            py = perpendicular(p1);
        }
        py = scale(py, 1 / norm(py));
        double[] pz = cross(p1, py);
        // Each direction is split into its coordinates along the source frame (p1, py, pz) and
        // rebuilt along the target frame (e1, y, z). Both frames are orthonormal and right-handed,
        // so this is a rotation.
        for (int k = 0; k < poly.length; k++) {
            double a = dot(poly[k], p1);
            double b = dot(poly[k], py);
            double g = dot(poly[k], pz);
            d[k] = new double[] {a * e1[0] + b * y[0] + g * z[0], a * e1[1] + b * y[1] + g * z[1], a * e1[2] + b * y[2] + g * z[2]};
        }
        return d;
    }

    private static double[] perpendicular(double[] v) {
        // Starting from x, unless v lies nearly along x, keeps the rejected vector well away from
        // zero before normalising.
        double[] a = Math.abs(v[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] p = reject(a, v);
        return scale(p, 1 / norm(p));
    }

    /** The part of {@code a} perpendicular to the unit vector {@code u}. */
    private static double[] reject(double[] a, double[] u) {
        double t = dot(a, u);
        return new double[] {a[0] - t * u[0], a[1] - t * u[1], a[2] - t * u[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] scale(double[] a, double f) {
        return new double[] {a[0] * f, a[1] * f, a[2] * f};
    }
}
