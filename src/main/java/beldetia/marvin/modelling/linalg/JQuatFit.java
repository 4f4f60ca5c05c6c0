package beldetia.marvin.modelling.linalg;

/**
 * Least squares superposition of two coordinate sets by the quaternion method: the rotation that
 * best fits paired atoms of a moving set onto a reference set (after both are centred) is the
 * eigenvector of the largest eigenvalue of a 4x4 symmetric matrix of the pairs' correlations.
 */
public class JQuatFit {

    private final double[][] reference;

    /**
     * @param reference the reference coordinates, one {x, y, z} row per atom
     */
    public JQuatFit(double[][] reference) {
        // The array is kept, not copied, so changes to it affect later fits.
        this.reference = reference;
    }

    /**
     * Fits the coordinates onto the reference and returns the root mean square deviation of the
     * paired atoms after the fit. {@code pairs[0][k]} is a reference atom index,
     * {@code pairs[1][k]} the index of its pair in {@code coords}. The coordinates are not
     * changed.
     */
    public double quatfit(double[][] coords, int[][] pairs) {
        int n = pairs[0].length;
        if (n == 0) {
            // With no pairs the deviation is 0, and the divisions by n below are avoided.
            return 0;
        }
        double[] cr = new double[3];
        double[] cm = new double[3];
        for (int k = 0; k < n; k++) {
            for (int d = 0; d < 3; d++) {
                // The centroids are taken over the paired atoms only, not over all the atoms of
                // either set.
                cr[d] += reference[pairs[0][k]][d] / n;
                cm[d] += coords[pairs[1][k]][d] / n;
            }
        }
        double[][] r = new double[3][3];
        double e0 = 0;
        for (int k = 0; k < n; k++) {
            double[] a = new double[3];
            double[] b = new double[3];
            for (int d = 0; d < 3; d++) {
                a[d] = coords[pairs[1][k]][d] - cm[d];
                b[d] = reference[pairs[0][k]][d] - cr[d];
                // e0 is the sum of the squared centred lengths of both sets.
                e0 += a[d] * a[d] + b[d] * b[d];
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // r[i][j] sums a_i b_j over the pairs: moving coordinate i times reference
                    // coordinate j.
                    r[i][j] += a[i] * b[j];
                }
            }
        }
        double[][] f = {
            {r[0][0] + r[1][1] + r[2][2], r[1][2] - r[2][1], r[2][0] - r[0][2], r[0][1] - r[1][0]},
            {r[1][2] - r[2][1], r[0][0] - r[1][1] - r[2][2], r[0][1] + r[1][0], r[0][2] + r[2][0]},
            {r[2][0] - r[0][2], r[0][1] + r[1][0], -r[0][0] + r[1][1] - r[2][2], r[1][2] + r[2][1]},
            {r[0][1] - r[1][0], r[0][2] + r[2][0], r[1][2] + r[2][1], -r[0][0] - r[1][1] + r[2][2]}};
        beldetia.util.SymEigenValues ev = new beldetia.util.SymEigenValues();
        ev.setSymMatr(f);
        double lambda = ev.getRealEigenvalue(ev.size() - 1);
        // msd = (e0 - 2λ) / n, clamped at 0 against rounding. For identical sets e0 = 2 Σ|a|² and
        // λ = Σ|a|², so msd is 0.
        double msd = Math.max(0, (e0 - 2 * lambda) / n);
        return Math.sqrt(msd);
    }
}
