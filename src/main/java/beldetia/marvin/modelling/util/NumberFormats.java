package beldetia.marvin.modelling.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Fixed number formats of the modelling printouts (decimal point, independent of the locale).
 */
public final class NumberFormats {

    private NumberFormats() {
    }

    private static String format(String pattern, double v) {
        // A new DecimalFormat is built per call because the class is not synchronized. US symbols
        // always give a '.' separator.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** Three integer digits (zero padded) and three decimals, e.g. 045.500. */
    public static String format_000_000(double v) {
        // Larger values get more integer digits and negatives a leading minus, e.g. -045.500.
        return format("000.000", v);
    }

    /** Two decimals, e.g. 1.25. */
    public static String format_0_00(double v) {
        return format("0.00", v);
    }

    /** Three decimals, e.g. 0.125. */
    public static String format_0_000(float v) {
        return format("0.000", v);
    }
}
