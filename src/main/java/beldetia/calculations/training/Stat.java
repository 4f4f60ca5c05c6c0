package beldetia.calculations.training;

/**
 * Statistics of predicted against experimental values.
 */
public class Stat {

    private Stat() {
    }

    /**
     * Squared Pearson correlation coefficient of two series of the same length.
     * @return r², NaN for fewer than two values or a constant series
     */
    public static double pearsonR2(double[] x, double[] y) {
        // Only the length of x is checked: y must be at least as long, and any extra entries of y
        // are ignored.
        int n = x.length;
        if (n < 2) {
            return Double.NaN;
        }
        double mx = 0;
        double my = 0;
        for (int i = 0; i < n; i++) {
            mx += x[i];
            my += y[i];
        }
        mx /= n;
        my /= n;
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < n; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        // A constant series has zero variance, and the ratio would be 0/0. NaN is returned
        // explicitly instead.
        if (sxx == 0 || syy == 0) {
            return Double.NaN;
        }
        return sxy * sxy / (sxx * syy);
    }
}
