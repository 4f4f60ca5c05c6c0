package beldetia.jchem.interop;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Text helpers of the database interoperability layer: number formats of the values returned to
 * SQL and the parsing of list-valued options.
 */
public class InteropUtil {

    private InteropUtil() {
    }

    /**
     * The format of numbers returned to SQL: a point as decimal separator, no grouping, at most
     * 15 fraction digits, e.g. 1.5 or 180.157.
     */
    public static NumberFormat getNumberFormat() {
        return getDecimalFormat('.');
    }

    /** Like {@link #getNumberFormat()}, with the given decimal separator. */
    public static DecimalFormat getDecimalFormat(char decimalSeparator) {
        // US symbols keep the output independent of the server's default locale. Only the decimal
        // separator is replaced.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        // At least one integer digit, trailing zeros dropped. Example: 1.50 gives "1.5", 3.0 gives
        // "3", 0.25 gives "0.25".
        DecimalFormat f = new DecimalFormat("0.###############", symbols);
        // No thousands separators, so 12345.6 stays "12345.6".
        f.setGroupingUsed(false);
        return f;
    }

    /** Splits a list such as "1,3" into numbers; null for a null list. */
    public static int[] parseIntList(String list, String delimiters) {
        String[] s = parseStringList(list, delimiters);
        if (s == null) {
            return null;
        }
        int[] result = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            // An item that is not a whole number, e.g. the "x" of "1,x", throws
            // NumberFormatException.
            result[i] = Integer.parseInt(s[i]);
        }
        return result;
    }

    /** Splits a list at the delimiters, trimming the items; null for a null list. */
    public static String[] parseStringList(String list, String delimiters) {
        if (list == null) {
            return null;
        }
        List<String> items = new ArrayList<String>();
        // Runs of delimiters yield no empty tokens, and items blank after trimming are dropped.
        // Example: " 1, ,3 " gives ["1", "3"]. An empty list gives an empty array, not null.
        for (StringTokenizer t = new StringTokenizer(list, delimiters); t.hasMoreTokens();) {
            String item = t.nextToken().trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items.toArray(new String[items.size()]);
    }
}
