package beldetia.util;

/**
 * Eigenvalues of a real symmetric matrix, computed by cyclic Jacobi rotations and kept in
 * ascending order.
 */
public class SymEigenValues {

    private static final int MAX_SWEEPS = 100;

    private double[] eigenvalues = new double[0];

    /**
     * Sets the symmetric matrix and computes its eigenvalues. The matrix is not changed; only
     * its lower triangle is read.
     */
    public void setSymMatr(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                a[i][j] = a[j][i] = m[i][j];
            }
        }
        for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (Math.abs(a[p][q]) > 1e-300) {
                        rotate(a, n, p, q);
                    }
                }
            }
        }
        eigenvalues = new double[n];
        for (int i = 0; i < n; i++) {
            eigenvalues[i] = a[i][i];
        }
        java.util.Arrays.sort(eigenvalues);
    }

    /** One Jacobi rotation that zeroes a[p][q]. */
    private static void rotate(double[][] a, int n, int p, int q) {
        double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
        double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
        if (theta == 0) {
            t = 1;
        }
        double c = 1 / Math.sqrt(t * t + 1);
        double s = t * c;
        for (int k = 0; k < n; k++) {
            double akp = a[k][p];
            double akq = a[k][q];
            a[k][p] = c * akp - s * akq;
            a[k][q] = s * akp + c * akq;
        }
        for (int k = 0; k < n; k++) {
            double apk = a[p][k];
            double aqk = a[q][k];
            a[p][k] = c * apk - s * aqk;
            a[q][k] = s * apk + c * aqk;
        }
    }

    /** The i-th eigenvalue in ascending order. */
    public double getRealEigenvalue(int i) {
        return eigenvalues[i];
    }

    /** The number of eigenvalues (the matrix dimension). */
    public int size() {
        return eigenvalues.length;
    }
}
