package beldetia.marvin.modelling.linalg;

import beldetia.util.SymEigenValues;

import java.util.BitSet;

/**
 * Linear algebra helpers of the modelling tools: vector operations and a small dense matrix with
 * eigenvalues of its symmetric form.
 */
public final class JLinAlg {

    private JLinAlg() {
    }

    /** The scalar product over the common length of the two vectors. */
    public static double VDot(double[] a, double[] b) {
        double s = 0;
        // Components beyond the shorter vector's length are ignored.
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** The Euclidean length. */
    public static double VLength(double[] v) {
        return Math.sqrt(VDot(v, v));
    }

    /** A copy of the vector. */
    public static double[] VectCopy(double[] v) {
        return v.clone();
    }

    /**
     * Copies src into dst and returns dst; a new array if dst is null or of another length.
     */
    public static double[] VectCopy(double[] src, double[] dst) {
        if (dst == null || dst.length != src.length) {
            return src.clone();
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /** The vector multiplied by the scalar, as a new array. */
    public static double[] VectScale(double[] v, double s) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = v[i] * s;
        }
        return r;
    }

    /** The smallest component; of the absolute values if {@code abs}. */
    public static double VectMinComponent(double[] v, boolean abs) {
        // v needs at least one component, because an empty range gives index -1.
        return abs ? Math.abs(v[VectMinIndex(v.length, v, 0, true)]) : v[VectMinIndex(v.length, v, 0, false)];
    }

    /**
     * The index of the smallest of the components {@code from .. n - 1} (by absolute value if
     * {@code abs}); the first one on ties, -1 for an empty range.
     */
    public static int VectMinIndex(int n, double[] v, int from, boolean abs) {
        int best = -1;
        double min = Double.POSITIVE_INFINITY;
        for (int i = from; i < n; i++) {
            double x = abs ? Math.abs(v[i]) : v[i];
            // The best < 0 test takes the first component even when it is infinite. The strict <
            // keeps the first index on ties.
            if (best < 0 || x < min) {
                best = i;
                min = x;
            }
        }
        return best;
    }

    /** A vector (e.g. of eigenvalues). */
    public static class Vect {
        public double[] aVec;

        public Vect(double[] values) {
            // The array itself is kept, so later changes to it show in aVec.
            aVec = values;
        }
    }

    /**
     * A dense matrix. Type bit {@link #SYMMETRIC}: setting an element sets its mirror too.
     * {@link #reDiagonalize(double)} computes the eigenvalues of the symmetric matrix into
     * {@link #aEVa}.
     */
    public static class Matrix {
        /** Type bit: the matrix is symmetric. */
        public static final int SYMMETRIC = 1;
        /** Type bit: the matrix is square (rows equal columns). */
        public static final int SQUARE = 2;

        private final double[][] m;
        private final BitSet type;
        /** The eigenvalues in ascending order, after {@link #reDiagonalize(double)}. */
        public Vect aEVa;

        /**
         * @throws IllegalArgumentException for a symmetric or square type of unequal dimensions
         */
        public Matrix(int rows, int cols, BitSet type) {
            // Equal dimensions are required because setting a symmetric element writes its mirror
            // position.
            if ((type.get(SYMMETRIC) || type.get(SQUARE)) && rows != cols) {
                throw new IllegalArgumentException("A symmetric or square matrix needs equal dimensions: " + rows + "x" + cols);
            }
            this.m = new double[rows][cols];
            // Cloned so later changes to the caller's BitSet do not change this matrix's type.
            this.type = (BitSet) type.clone();
        }

        public void setElement(int i, int j, double v) {
            m[i][j] = v;
            if (type.get(SYMMETRIC)) {
                // Without the SYMMETRIC bit only [i][j] is set, and the matrix can become
                // unsymmetric.
                m[j][i] = v;
            }
        }

        public double getElement(int i, int j) {
            return m[i][j];
        }

        /**
         * Sets every diagonal element to the value and computes the eigenvalues of the
         * (symmetric) matrix into {@link #aEVa}, ascending.
         */
        public void reDiagonalize(double diagonal) {
            // Needs at least one row, since m[0] is read.
            if (m.length != m[0].length) {
                throw new IllegalStateException("Eigenvalues need a square matrix.");
            }
            for (int i = 0; i < m.length; i++) {
                // The diagonal is overwritten in the matrix itself and stays changed after the
                // call.
                m[i][i] = diagonal;
            }
            SymEigenValues ev = new SymEigenValues();
            ev.setSymMatr(m);
            double[] r = new double[ev.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = ev.getRealEigenvalue(i);
            }
            aEVa = new Vect(r);
        }

        /** Prints the title and the rows to standard error. */
        public void Print(String title) {
            System.err.println(title);
            for (double[] row : m) {
                StringBuilder sb = new StringBuilder();
                for (double v : row) {
                    // Locale.US keeps the decimal point a '.' whatever the default locale is.
                    sb.append(String.format(java.util.Locale.US, "%10.4f", v));
                }
                System.err.println(sb);
            }
        }
    }
}
