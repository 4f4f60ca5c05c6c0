package beldetia.naming.document.patent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A patent publication number such as "US 7,123,456 B2", "EP1234567A1" or "WO 2005/012345":
 * two-letter country code, number, optional kind code.
 */
public class PatentNumber {

    /**
     * Example: "US 7,123,456 B2" gives "US", "7,123,456" and "B2". The number must start and end
     * with a digit, and the kind is one letter with an optional digit.
     */
    private static final Pattern SYNTAX = Pattern.compile(
            "\\s*([A-Za-z]{2})\\s*-?\\s*(\\d[\\d,./ ]*\\d)\\s*-?\\s*([A-Za-z]\\d?)?\\s*");

    private final String text;
    private final String countryCode;
    private final String number;
    private final String kind;

    public PatentNumber(String text) {
        this.text = text;
        Matcher m = SYNTAX.matcher(text);
        if (m.matches()) {
            countryCode = m.group(1).toUpperCase(Locale.ROOT);
            // Separators are dropped: "2005/012345" becomes "2005012345", 10 digits.
            number = m.group(2).replaceAll("[,./ ]", "");
            kind = m.group(3) == null ? null : m.group(3).toUpperCase(Locale.ROOT);
        } else {
            // Text that does not match leaves every field null; toString then gives back the
            // original text.
            countryCode = null;
            number = null;
            kind = null;
        }
    }

    /** Whether the text has the form of a patent number (country code and 5 to 12 digits). */
    public boolean hasValidSyntax() {
        // The digit count is checked here and not in the pattern, so "EP1234" still parses but has
        // only 4 digits and is invalid.
        return number != null && number.length() >= 5 && number.length() <= 12;
    }

    /** The two-letter country (or office) code in capitals, e.g. "US". */
    public String getCountryCode() {
        return countryCode;
    }

    /** The digits of the number. */
    public String getNumber() {
        return number;
    }

    /** The number in EPODOC form: country code and digits, e.g. "EP1234567". */
    public String getEPODOC() {
        return countryCode + number;
    }

    @Override
    public String toString() {
        // Valid numbers print normalized: "us 7,123,456 b2" gives "US7123456B2".
        return hasValidSyntax() ? getEPODOC() + (kind != null ? kind : "") : text;
    }
}
