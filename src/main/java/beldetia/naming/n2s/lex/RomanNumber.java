package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

/**
 * An oxidation state in brackets after an element name, e.g. "(II)" or "(0)".
 */
public class RomanNumber extends Token {

    private static final String[] ROMAN = {"0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    private final int value;

    public RomanNumber(int value) {
        // Only 0 to 9 are written as Roman numerals; other values in digits, e.g. 12 gives "(12)",
        // -1 gives "(-1)".
        super("(" + (value >= 0 && value < ROMAN.length ? ROMAN[value] : String.valueOf(value)) + ")");
        this.value = value;
    }

    public int getNumber() {
        return value;
    }
}
