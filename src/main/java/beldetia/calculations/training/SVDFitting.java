package beldetia.calculations.training;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/**
 * Linear least-squares fitting with a constant term, solved through the singular value
 * decomposition (pseudo-inverse) of the descriptor matrix. Singular values below a relative
 * tolerance are dropped, so collinear or constant descriptor columns (and fewer rows than
 * columns) give the minimum-norm solution instead of failing.
 */
public class SVDFitting implements FittingAlgorithm<SVDTrainingResult> {

    /** Singular values below this fraction of the largest one count as zero. */
    private static final double RELATIVE_TOLERANCE = 1e-10;

    @Override
    public SVDTrainingResult fit(DescriptorMatrix matrix) {
        int m = matrix.getRowCount();
        int n = matrix.getColumnCount();
        // With no rows there is nothing to fit, and solve would fail reading a[0].
        if (m == 0) {
            throw new IllegalArgumentException("No training data.");
        }
        // The extra last column of ones gives the constant term; x[n] is the intercept.
        double[][] a = new double[m][n + 1];
        double[] b = new double[m];
        for (int i = 0; i < m; i++) {
            // getRow is already padded to n columns, so copying n values is in range.
            System.arraycopy(matrix.getRow(i), 0, a[i], 0, n);
            a[i][n] = 1.0;
            b[i] = matrix.getValue(i);
        }
        double[] x = solve(a, b);

        // fit statistics over the training rows
        double[] fitted = new double[m];
        double sse = 0;
        for (int i = 0; i < m; i++) {
            for (int j = 0; j <= n; j++) {
                fitted[i] += a[i][j] * x[j];
            }
            sse += (fitted[i] - b[i]) * (fitted[i] - b[i]);
        }
        // The error term is the root mean square of the residuals over the training rows.
        return new SVDTrainingResult(x, m, Stat.pearsonR2(b, fitted), Math.sqrt(sse / m));
    }

    /** Minimum-norm least-squares solution of a x = b. */
    static double[] solve(double[][] a, double[] b) {
        int m = a.length;
        int n = a[0].length;
        Matrix am = new Matrix(a);
        // Jama's SVD needs at least as many rows as columns: decompose the transpose otherwise
        boolean transposed = m < n;
        SingularValueDecomposition svd = (transposed ? am.transpose() : am).svd();
        Matrix u = svd.getU();
        Matrix v = svd.getV();
        double[] s = svd.getSingularValues();
        // Jama returns singular values in decreasing order, so s[0] is the largest. For example, a
        // largest value of 5000 gives a tolerance of 5e-7.
        double tol = (s.length > 0 ? s[0] : 0) * RELATIVE_TOLERANCE;
        // pinv(A) = V S+ U^T, and for A = (U S V^T)^T it is U S+ V^T
        Matrix left = transposed ? u : v;
        Matrix right = transposed ? v : u;
        double[] x = new double[n];
        for (int k = 0; k < s.length; k++) {
            // Dropped singular values add nothing to x, which gives the minimum-norm solution.
            if (s[k] <= tol) {
                continue;
            }
            double dot = 0;
            // dot becomes (column k of the left factor · b) / s[k], the weight of column k of the
            // right factor in x.
            for (int i = 0; i < m; i++) {
                dot += right.get(i, k) * b[i];
            }
            dot /= s[k];
            for (int j = 0; j < n; j++) {
                x[j] += left.get(j, k) * dot;
            }
        }
        return x;
    }
}
