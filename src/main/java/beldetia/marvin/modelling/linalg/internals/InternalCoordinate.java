package beldetia.marvin.modelling.linalg.internals;

import static beldetia.marvin.modelling.linalg.V.dot;

/**
 * An internal coordinate of a molecule (bond length, bond angle or torsion, lengths in
 * angstroms, angles in radians), with its Wilson B-matrix row (the derivatives by the Cartesian
 * coordinates of its atoms) at given coordinates (flat x, y, z array).
 */
public abstract class InternalCoordinate {

    /** One row of the B matrix: the derivatives of a coordinate by its atoms' x, y, z. */
    public static class BMatrixLine {

        /** The atom indices. */
        public final int[] atoms;

        /** d[a][c]: derivative by coordinate c (0 x, 1 y, 2 z) of atoms[a]. */
        public final double[][] d;

        public BMatrixLine(int[] atoms, double[][] d) {
            this.atoms = atoms;
            this.d = d;
        }
    }

    /**
     * Atom indices from 0; toString writes them from 1.
     */
    protected final int[] atoms;

    protected InternalCoordinate(int... atoms) {
        // The varargs array is kept as given, not copied.
        this.atoms = atoms;
    }

    /** The type letter used in files: B bond, A angle, T torsion. */
    public abstract char getType();

    public abstract BMatrixLine getBMatrixLine(double[] crd);

    /** Creates a coordinate from its type letter and atoms. */
    public static InternalCoordinate create(char type, int... atoms) {
        switch (type) {
            case 'B':
                return new Bond(atoms[0], atoms[1]);
            case 'A':
                return new Angle(atoms[0], atoms[1], atoms[2]);
            case 'T':
                return new Torsion(atoms[0], atoms[1], atoms[2], atoms[3]);
            default:
                throw new IllegalArgumentException("Unknown internal coordinate type: " + type);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append(getType());
        for (int a : atoms) {
            s.append(' ').append(a + 1);
        }
        return s.toString();
    }

    /** The vector from atom from to atom to in the flat x, y, z array c. */
    public static double[] vec(double[] c, int from, int to) {
        // Atom i occupies c[3i], c[3i + 1], c[3i + 2].
        return new double[] {c[3 * to] - c[3 * from], c[3 * to + 1] - c[3 * from + 1], c[3 * to + 2] - c[3 * from + 2]};
    }

    /** The cross product of two 3D vectors. */
    public static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Returns s·a + t·b. comb(k, u, 0, u) is used as plain scaling.
     */
    static double[] comb(double s, double[] a, double t, double[] b) {
        return new double[] {s * a[0] + t * b[0], s * a[1] + t * b[1], s * a[2] + t * b[2]};
    }

    /** The distance of atoms i and j. */
    public static class Bond extends InternalCoordinate {

        public Bond(int i, int j) {
            super(i, j);
        }

        @Override
        public char getType() {
            return 'B';
        }

        @Override
        public BMatrixLine getBMatrixLine(double[] c) {
            double[] u = vec(c, atoms[1], atoms[0]);
            double r = Math.sqrt(dot(u, u));
            // The derivative of the distance by atom 0 is the unit vector u / r, and by atom 1 its
            // negative. Coinciding atoms give a zero row instead of NaN.
            double[] e = r > 0 ? comb(1 / r, u, 0, u) : new double[3];
            return new BMatrixLine(atoms.clone(), new double[][] {e, comb(-1, e, 0, e)});
        }
    }

    /** The angle i-j-k at atom j. */
    public static class Angle extends InternalCoordinate {

        public Angle(int i, int j, int k) {
            super(i, j, k);
        }

        @Override
        public char getType() {
            return 'A';
        }

        @Override
        public BMatrixLine getBMatrixLine(double[] c) {
            double[] u = vec(c, atoms[1], atoms[0]);
            double[] v = vec(c, atoms[1], atoms[2]);
            double lu = Math.sqrt(dot(u, u));
            double lv = Math.sqrt(dot(v, v));
            // Coinciding atoms make cos NaN. Math.max then gives a NaN sin, the test below fails
            // and a zero row is returned.
            double cos = dot(u, v) / (lu * lv);
            double sin = Math.sqrt(Math.max(0, 1 - cos * cos));
            double[][] d = new double[3][3];
            // Near 0 or pi the angle's derivative is unbounded, so a zero row is returned.
            if (sin > 1e-8) {
                d[0] = comb(cos / (lu * lu * sin), u, -1 / (lu * lv * sin), v);
                d[2] = comb(cos / (lv * lv * sin), v, -1 / (lu * lv * sin), u);
                // The center atom gets minus the sum of the ends, since a translation leaves the
                // angle unchanged.
                d[1] = comb(-1, d[0], -1, d[2]);
            }
            return new BMatrixLine(atoms.clone(), d);
        }
    }

    /** The torsion (dihedral) angle i-j-k-l about the bond j-k, in (-pi, pi]. */
    public static class Torsion extends InternalCoordinate {

        public Torsion(int i, int j, int k, int l) {
            super(i, j, k, l);
        }

        @Override
        public char getType() {
            return 'T';
        }

        /** The analytic gradient of Blondel and Karplus (J. Comput. Chem. 17, 1132, 1996). */
        @Override
        public BMatrixLine getBMatrixLine(double[] c) {
            double[] f = vec(c, atoms[1], atoms[0]);
            double[] g = vec(c, atoms[2], atoms[1]);
            double[] h = vec(c, atoms[2], atoms[3]);
            double[] a = cross(f, g);
            double[] b = cross(h, g);
            double a2 = dot(a, a);
            double b2 = dot(b, b);
            double lg = Math.sqrt(dot(g, g));
            double[][] d = new double[4][3];
            // A zero cross product means three collinear atoms, where the torsion is undefined, so
            // a zero row is returned.
            if (a2 > 1e-12 && b2 > 1e-12 && lg > 0) {
                double fg = dot(f, g) / (a2 * lg);
                double hg = dot(h, g) / (b2 * lg);
                d[0] = comb(-lg / a2, a, 0, a);
                d[3] = comb(lg / b2, b, 0, b);
                d[1] = comb(lg / a2 + fg, a, -hg, b);
                // The four rows sum to zero, as a translation leaves the torsion unchanged.
                d[2] = comb(hg - lg / b2, b, -fg, a);
            }
            return new BMatrixLine(atoms.clone(), d);
        }
    }
}
