package beldetia.marvin.modelling.mm.mmff94;

import static beldetia.marvin.modelling.linalg.V.dot;
import static beldetia.marvin.modelling.linalg.V.length;
import static beldetia.marvin.modelling.linalg.internals.InternalCoordinate.cross;
import static beldetia.marvin.modelling.linalg.internals.InternalCoordinate.vec;

/**
 * One energy term of the MMFF94 force field over a few atoms (a bond stretch, an angle bend, a
 * torsion ...). {@link #getEnergy()} evaluates it at the force field's current coordinates and
 * leaves the derivative of the energy with respect to each of its internal coordinates in
 * {@link #getDerivative()} (kcal/mol per angstrom or per radian).
 */
public abstract class MMFFComponent {

    /** The atoms an internal coordinate (distance, angle, dihedral) is measured over. */
    public static final class InternalCoordinate {
        private final int[] atoms;

        /**
         * Stores the array itself, not a copy.
         */
        InternalCoordinate(int... atoms) {
            this.atoms = atoms;
        }

        /** The atom indexes in the molecule, in the order the coordinate is measured. */
        public int[] getAtomIndeces() {
            return atoms;
        }
    }

    final MMFF94 ff;
    final int[] atoms;
    final InternalCoordinate[] ic;
    final double[] derivative;

    MMFFComponent(MMFF94 ff, int[] atoms, InternalCoordinate... ic) {
        this.ff = ff;
        this.atoms = atoms;
        this.ic = ic;
        // One derivative per internal coordinate, overwritten by each calc.
        this.derivative = new double[ic.length];
    }

    /** The energy at the force field's current coordinates (kcal/mol). */
    public double getEnergy() {
        // Passes no gradient, but still overwrites derivative.
        return calc(ff.crd, null);
    }

    /** The derivatives of the energy by the internal coordinates, as of the last evaluation. */
    public double[] getDerivative() {
        return derivative;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return ic;
    }

    /**
     * Computes the energy at the given coordinates, fills {@link #derivative} and, when grad is
     * not null, adds the Cartesian gradient to it.
     */
    abstract double calc(double[] crd, double[] grad);

    /** Adds factor times the per-atom derivative d (3 values per atom of this term) to grad. */
    void add(double[] grad, double[] d, double factor) {
        // d follows the order of atoms: entries 3a to 3a+2 belong to atoms[a].
        for (int a = 0; a < atoms.length; a++) {
            for (int x = 0; x < 3; x++) {
                grad[3 * atoms[a] + x] += factor * d[3 * a + x];
            }
        }
    }

    /** Distance i-j; d gets its derivatives by the coordinates of i and j. */
    static double distance(double[] c, int i, int j, double[] d) {
        // The entries for i and j are opposite, since moving both atoms together keeps the
        // distance. Coincident atoms give r = 0 and NaN derivatives.
        double[] u = vec(c, j, i);
        double r = length(u);
        for (int x = 0; x < 3; x++) {
            d[x] = u[x] / r;
            d[3 + x] = -u[x] / r;
        }
        return r;
    }

    /** Cosine of the angle i-j-k; d gets its derivatives by the coordinates of i, j and k. */
    static double cosAngle(double[] c, int i, int j, int k, double[] d) {
        double[] u = vec(c, j, i), v = vec(c, j, k);
        double ru = length(u), rv = length(v);
        double cos = dot(u, v) / (ru * rv);
        for (int x = 0; x < 3; x++) {
            d[x] = v[x] / (ru * rv) - cos * u[x] / (ru * ru);
            d[6 + x] = u[x] / (ru * rv) - cos * v[x] / (rv * rv);
            // The middle atom gets minus the sum of the outer ones, since translating all three
            // atoms keeps the angle.
            d[3 + x] = -d[x] - d[6 + x];
        }
        // Only the result is clamped, so acos and sqrt never see rounding error such as
        // 1.0000000002; the derivatives use the unclamped value.
        return Math.max(-1, Math.min(1, cos));
    }

    /** Angle i-j-k in radians; d gets its derivatives by the coordinates of i, j and k. */
    static double angle(double[] c, int i, int j, int k, double[] d) {
        double cos = cosAngle(c, i, j, k, d);
        // dtheta/dx = -dcos/dx / sin theta; the floor keeps a straight 180 degree angle finite.
        double sin = Math.max(Math.sqrt(1 - cos * cos), 1e-8);
        for (int x = 0; x < 9; x++) {
            d[x] = -d[x] / sin;
        }
        return Math.acos(cos);
    }

    /**
     * Dihedral angle i-j-k-l in radians (-pi..pi, positive clockwise looking along j-k);
     * d gets its derivatives by the coordinates of the four atoms.
     */
    static double dihedral(double[] c, int i, int j, int k, int l, double[] d) {
        double[] b1 = vec(c, i, j), b2 = vec(c, j, k), b3 = vec(c, k, l);
        double[] m = cross(b1, b2), n = cross(b2, b3);
        double rb2 = length(b2);
        // The floors avoid division by zero when three consecutive atoms are collinear.
        double mm = Math.max(dot(m, m), 1e-16), nn = Math.max(dot(n, n), 1e-16);
        // atan2 gives the full -pi..pi range with its sign, which acos cannot.
        double phi = Math.atan2(rb2 * dot(b1, n), dot(m, n));
        double f1 = -dot(b1, b2) / (rb2 * rb2), f3 = -dot(b3, b2) / (rb2 * rb2);
        for (int x = 0; x < 3; x++) {
            double di = -rb2 * m[x] / mm, dl = rb2 * n[x] / nn;
            d[x] = di;
            d[9 + x] = dl;
            // The four derivative blocks sum to zero, so a translation leaves the dihedral
            // unchanged.
            d[3 + x] = (f1 - 1) * di - f3 * dl;
            d[6 + x] = (f3 - 1) * dl - f1 * di;
        }
        return phi;
    }

    /**
     * Wilson out-of-plane angle of the bond j-l from the plane i-j-k in radians; d gets its
     * derivatives by the coordinates of i, j, k and l.
     */
    static double wilson(double[] c, int i, int j, int k, int l, double[] d) {
        double[] a = vec(c, j, i), b = vec(c, j, k), w = vec(c, j, l);
        double[] n = cross(a, b);
        // The floor keeps a collinear i-j-k from dividing by zero.
        double rn = Math.max(length(n), 1e-12), rw = length(w);
        double s = Math.max(-1, Math.min(1, dot(n, w) / (rn * rw)));
        // asin keeps chi within -pi/2..pi/2.
        double chi = Math.asin(s);
        // dchi/ds = 1/cos chi, capped for a bond perpendicular to the plane.
        double f = 1 / Math.max(Math.sqrt(1 - s * s), 1e-8);
        double[] g = new double[3];
        for (int x = 0; x < 3; x++) {
            g[x] = w[x] / (rn * rw) - s * n[x] / (rn * rn);
        }
        double[] da = cross(b, g), db = cross(g, a);
        for (int x = 0; x < 3; x++) {
            double dw = n[x] / (rn * rw) - s * w[x] / (rw * rw);
            d[x] = f * da[x];
            d[6 + x] = f * db[x];
            d[9 + x] = f * dw;
            d[3 + x] = -(d[x] + d[6 + x] + d[9 + x]);
        }
        return chi;
    }
}
