package beldetia.marvin.util.text;

/**
 * Text conversions of names and property texts for display.
 */
public final class NameConverter {

    private static final String PLAIN = "0123456789+-=()n";
    /**
     * Each character here is the superscript form of the character at the same index in PLAIN.
     * Both strings must keep the same length and order.
     */
    private static final String SUPER = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u207c\u207d\u207e\u207f";

    private NameConverter() {
    }

    /**
     * Writes the exponents marked with {@code ^} as superscript characters: the run of digits, signs,
     * parentheses and {@code n} after a caret ({@code 10^-3} gives 10⁻³, {@code Fe^3+} gives Fe³⁺). A
     * caret not followed by such characters is kept.
     */
    public static String convertToSuperscriptedString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A caret at the end, or before a character outside PLAIN, is copied unchanged. In
            // "^^2" the first caret is kept and the second gives ².
            if (c == '^' && i + 1 < s.length() && PLAIN.indexOf(s.charAt(i + 1)) >= 0) {
                i++;
                // The run ends at the first character outside PLAIN, so "x^2y" gives x²y.
                while (i < s.length() && PLAIN.indexOf(s.charAt(i)) >= 0) {
                    sb.append(SUPER.charAt(PLAIN.indexOf(s.charAt(i))));
                    i++;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
