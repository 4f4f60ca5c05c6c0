package beldetia.formats.documents.jchemexcel;

/**
 * String helpers of Excel documents.
 */
public class StringUtility {

    private StringUtility() {
    }

    /** The Excel name of a 0-based column index: 0 is "A", 25 "Z", 26 "AA", 701 "ZZ", 702 "AAA". */
    public static String getExcelColumnName(int index) {
        StringBuilder sb = new StringBuilder();
        // Bijective base 26: subtracting 1 maps each letter to 0..25. For example, index 27 gives
        // n = 28, so 'B', then n = 1, so 'A', which makes "AB".
        for (int n = index + 1; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }
}
