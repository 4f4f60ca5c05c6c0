package beldetia.util;

import Jama.Matrix;

import java.util.Arrays;

/**
 * Eigenvalues of a real symmetric matrix, kept in ascending order.
 */
public class SymEigenValues {

    private double[] eigenvalues = new double[0];

    /**
     * Sets the symmetric matrix and computes its eigenvalues (through Jama's eigenvalue
     * decomposition). The matrix is not changed; only its lower triangle is read.
     */
    public void setSymMatr(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                // Mirroring the lower triangle makes a exactly symmetric. The upper triangle of m
                // is ignored, and row i needs only i + 1 entries.
                a[i][j] = a[j][i] = m[i][j];
            }
        }
        // An empty matrix gives no eigenvalues without calling Jama.
        eigenvalues = n == 0 ? new double[0] : new Matrix(a).eig().getRealEigenvalues();
        Arrays.sort(eigenvalues);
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
