package beldetia.struc.graphics.analysis;

/**
 * Shows a molecular formula with its atom counts as subscript digits, for example "C2H6O" becomes
 * "C₂H₆O". Digits that open the formula or follow a dot or an opening bracket are multipliers or
 * mass numbers and are kept as they are.
 */
public class FormulaFormatter extends Formatter {
    private static final long serialVersionUID = 1L;

    /**
     * The subscript digits are contiguous from this character, so adding a digit value gives its
     * subscript.
     */
    private static final char SUBSCRIPT_ZERO = '\u2080';

    @Override
    public String format(String value) {
        if (value == null) {
            return "";
        }
        String s = value.trim();
        StringBuilder sb = new StringBuilder(s.length());
        // Starts false, so digits at the start of the formula keep their normal form.
        boolean count = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // A digit leaves the flag unchanged, so every digit of "C12" becomes a subscript.
                // In "CuSO4.5H2O" the '.' clears the flag and the 5 stays a normal digit.
                sb.append(count ? (char) (SUBSCRIPT_ZERO + (c - '0')) : c);
            } else {
                // counts follow element symbols and closing brackets
                count = Character.isLetter(c) || c == ')' || c == ']';
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    String getCode() {
        return "formula";
    }
}
