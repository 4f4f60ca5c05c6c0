package beldetia.descriptors;

/**
 * Metric helpers shared by the molecular descriptors.
 */
public class Metrics {

    /**
     * The number of bits set in a 32-bit word.
     */
    public static int calcBitCount(int word) {
        return Integer.bitCount(word);
    }

    /**
     * Tversky dissimilarity of two histograms: 1 - c / (c + alpha * (a - c) + beta * (b - c)),
     * where a and b are the sums of the two histograms and c the sum of their cell-wise minima.
     * alpha weights what only the first has, beta what only the second has; alpha = beta = 1
     * gives the Tanimoto dissimilarity. Two empty histograms have dissimilarity 0.
     */
    public static float tversky(float[] fp1, float alpha, float[] fp2, float beta) {
        // Sums are kept in double so long float histograms lose less precision.
        double a = 0, b = 0, c = 0;
        int n = Math.min(fp1.length, fp2.length);
        for (int i = 0; i < n; i++) {
            a += fp1[i];
            b += fp2[i];
            c += Math.min(fp1[i], fp2[i]);
        }
        // Cells past the shorter histogram have no partner, so they only add to their own sum. For
        // example, fp1 = {2, 1, 4} and fp2 = {1, 3} give a = 7, b = 4 and c = 2.
        for (int i = n; i < fp1.length; i++) {
            a += fp1[i];
        }
        for (int i = n; i < fp2.length; i++) {
            b += fp2[i];
        }
        // With fp1 = {2, 1}, fp2 = {1, 3} and alpha = beta = 1: a = 3, b = 4, c = 2, den = 2 + 1 +
        // 2 = 5, and the result is 1 - 2/5 = 0.6.
        double den = c + alpha * (a - c) + beta * (b - c);
        // den is 0 only if nothing is shared and no weighted remainder is left, as with two empty
        // or all-zero histograms. These count as identical rather than dividing by zero.
        return den == 0 ? 0f : (float) (1 - c / den);
    }
}
