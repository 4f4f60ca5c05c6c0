package beldetia.calculations.pka;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pKa correction library: the mean deviation of measured from predicted values for each kind of
 * ionizable center. A center is described by the parameter strings of
 * {@link createpKaCenterDataFile} (group, element and hydrogens, ring, aromaticity); a correction
 * is stored for the full description and looked up with it first, then with ever shorter leading
 * parts of it, so that a group seen only in other environments still gets its group's correction.
 */
public class PKaTrainingResult {

    /** Direction index of acidic corrections. */
    public static final int ACIDIC_DIRECTION = 0;
    /** Direction index of basic corrections. */
    public static final int BASIC_DIRECTION = 1;

    private final Map<String, double[]> corrections = new LinkedHashMap<>();

    /**
     * The correction of a center.
     *
     * @param centerParams the center's description
     * @param dirIndex {@link #ACIDIC_DIRECTION} or {@link #BASIC_DIRECTION}
     * @param centerIndex the center's position among the molecule's centers (not part of the key)
     * @return the correction, NaN if the library has none for the center
     */
    public double getCorrectionFactor(String[] centerParams, int dirIndex, int centerIndex) {
        // Longest description first, then ever shorter leading parts down to the group name alone.
        // For example {g, "NH2", "chain", "aliph"} tries "g|NH2|chain|aliph", then "g|NH2|chain",
        // "g|NH2" and "g". An empty description finds nothing and gives NaN.
        for (int len = centerParams.length; len > 0; len--) {
            double[] c = corrections.get(key(centerParams, len));
            // An entry holding only the other direction's value does not end the search; the
            // shorter keys are still tried.
            if (c != null && !Double.isNaN(c[dirIndex])) {
                return c[dirIndex];
            }
        }
        return Double.NaN;
    }

    /** Stores a correction for a center description key (see {@link #key(String[], int)}). */
    void setCorrection(String key, int dirIndex, double value) {
        // New entries start as NaN in both directions, so the direction that is not set reads as
        // missing.
        double[] c = corrections.computeIfAbsent(key, k -> new double[] {Double.NaN, Double.NaN});
        c[dirIndex] = value;
    }

    /** The stored entries: key to {acidic, basic} corrections. */
    Map<String, double[]> getCorrections() {
        return corrections;
    }

    /** The key of the first len parameters of a center description. */
    static String key(String[] params, int len) {
        return String.join("|", java.util.Arrays.copyOf(params, len));
    }
}
