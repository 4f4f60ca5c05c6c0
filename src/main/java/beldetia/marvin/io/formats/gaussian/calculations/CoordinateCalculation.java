package beldetia.marvin.io.formats.gaussian.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Vector geometry on Cartesian coordinates ({@code double[3]}): differences, cross products,
 * lengths, bond angles and dihedral angles (radians). Methods taking a result array write into
 * it (and allocate it when null).
 */
public final class CoordinateCalculation {

    /** Tolerance of {@link #ifzero(double)}. */
    private static final double EPS = 1e-10;
    /** A bond angle whose cosine is this close to +-1 is taken as linear. */
    private static final double LINEAR_EPS = 1e-6;

    private CoordinateCalculation() {
    }

    /** Whether the value is zero within rounding error. */
    public static boolean ifzero(double d) {
        return Math.abs(d) < EPS;
    }

    /** Whether the angle of the given cosine is 0 or 180 degrees (within tolerance). */
    public static boolean ifLinear(double cosAngle) {
        // A cosine above 1 - 1e-6 means the angle is within about 0.08 degrees of 0 or 180.
        return Math.abs(cosAngle) > 1 - LINEAR_EPS;
    }

    /** Copies the coordinates of the atoms into crd ([atom][x, y, z]), allocated if too small. */
    public static double[][] getCoordniates(Molecule m, double[][] crd) {
        int n = m.getAtomCount();
        // An array with enough rows is reused, and rows past n keep their old contents. Callers
        // must use the returned array, since it may be a new one.
        if (crd == null || crd.length < n) {
            crd = new double[n][3];
        }
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            // Missing or short rows are replaced, so ragged input arrays are accepted.
            if (crd[i] == null || crd[i].length < 3) {
                crd[i] = new double[3];
            }
            crd[i][0] = a.getX();
            crd[i][1] = a.getY();
            crd[i][2] = a.getZ();
        }
        return crd;
    }

    /** The squared distance of two points. */
    public static double getDistSq(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** The cross product a x b into result. */
    public static void getVector3D(double[] a, double[] b, double[] result) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        // All three components are computed before any is stored, so result may be the same array
        // as a or b.
        result[0] = x;
        result[1] = y;
        result[2] = z;
    }

    /** a - b into toStore (allocated when null); returns toStore. */
    public static double[] minusVec(double[] a, double[] b, double[] toStore) {
        if (toStore == null) {
            toStore = new double[3];
        }
        for (int k = 0; k < 3; ++k) {
            toStore[k] = a[k] - b[k];
        }
        return toStore;
    }

    /** Copies from into to. */
    public static void cpVec(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, 3);
    }

    /** Multiplies v by s in place. */
    public static void mul(double[] v, double s) {
        for (int k = 0; k < 3; ++k) {
            v[k] *= s;
        }
    }

    /** The length of v. */
    public static double getLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** A new vector from - what. */
    public static double[] substr(double[] from, double[] what) {
        return minusVec(from, what, new double[3]);
    }

    /** The bond angle a1-a2-a3 at a2, in radians. */
    public static double getAngle(int a1, int a2, int a3, double[][] crd) {
        return getAngle(a1, a2, a3, crd, new double[3], new double[3]);
    }

    /** The bond angle a1-a2-a3 at a2, in radians; v1 and v2 are work vectors. */
    public static double getAngle(int a1, int a2, int a3, double[][] crd, double[] v1, double[] v2) {
        // v1 and v2 are overwritten. If a1 or a3 lies on a2, the length is zero and the result is
        // NaN.
        minusVec(crd[a1], crd[a2], v1);
        minusVec(crd[a3], crd[a2], v2);
        double c = dot(v1, v2) / (getLength(v1) * getLength(v2));
        // Rounding can push the cosine just past +-1 (for example 1.0000000000000002), where acos
        // would return NaN.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /**
     * The dihedral angle i-j-k-l in radians (-pi..pi).
     * @param wishtest whether a linear bond angle (undefined dihedral) is an error
     * @throws IllegalArgumentException if wishtest and i-j-k or j-k-l is linear
     */
    public static double getDihedral(int i, int j, int k, int l, double[][] crd, boolean wishtest) {
        // The bond vectors point along the chain: j - i, k - j, l - k.
        double[] u = minusVec(crd[j], crd[i], null);
        double[] w = minusVec(crd[k], crd[j], null);
        double[] v = minusVec(crd[l], crd[k], null);
        return getDihedByVec(u, w, v, new double[3], new double[3], wishtest);
    }

    /**
     * The dihedral angle of the bond vectors u (i to j), w (j to k), v (k to l), in radians.
     * @param uw work vector, receives u x w
     * @param wv work vector, receives w x v
     * @param wishtest whether a linear bond angle (undefined dihedral) is an error
     * @throws IllegalArgumentException if wishtest and u, w or w, v are collinear
     */
    public static double getDihedByVec(double[] u, double[] w, double[] v, double[] uw, double[] wv,
                                       boolean wishtest) {
        if (wishtest) {
            double c1 = dot(u, w) / (getLength(u) * getLength(w));
            double c2 = dot(w, v) / (getLength(w) * getLength(v));
            if (ifLinear(c1) || ifLinear(c2)) {
                throw new IllegalArgumentException("Linear bond angle: dihedral angle undefined");
            }
        }
        // uw is filled before wv is computed, so uw must not be the same array as w or v.
        getVector3D(u, w, uw);
        getVector3D(w, v, wv);
        // The signed angle comes from atan2 without normalizing the cross products. Example: u =
        // (0,1,0), w = (1,0,0), v = (0,1,0) gives x = -1, y = 0, so pi (anti). With v = (0,-1,0)
        // the result is 0.
        double y = getLength(w) * dot(u, wv);
        double x = dot(uw, wv);
        return Math.atan2(y, x);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
