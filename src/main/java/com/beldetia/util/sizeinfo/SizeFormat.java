package com.beldetia.util.sizeinfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a <em>size</em> into a human readable format.
 */
public class SizeFormat {

    private final NumberFormat numberFormat;

    /**
     * Creates a format instance using the specified decimal precision.
     * 
     * @param decimalPrecision number of decimal digits, from 0 to 3
     */
    public SizeFormat(int decimalPrecision) {
        // Precision 0 uses the default locale's symbols; precisions 1 to 3 always use '.' as the
        // separator.
        if (decimalPrecision == 0) {
            numberFormat = new DecimalFormat("0");
        } else if (decimalPrecision >= 1 && decimalPrecision <= 3) {
            // Cuts the pattern to the requested number of digits, e.g. precision 2 gives "0.00".
            numberFormat = new DecimalFormat("0.000".substring(0, decimalPrecision + 2), 
                                          new DecimalFormatSymbols(Locale.ENGLISH));
        } else {
            throw new IllegalArgumentException("Illegal number of digits: " + decimalPrecision);
        }
    }

    /**
     * Returns a string representation of a <em>size</em> in bytes.
     * <p/>
     * If the <em>size</em> is at least 1024 bytes, returns it in
     * larger units.
     * 
     * @param size in bytes
     * @return the human readable representation of the <em>size</em>
     * @throws IllegalArgumentException if negative <em>size</em> argument was given
     */
    public String format(long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative value not accepted: " + size);
        }
        String[] unit = {"bytes", "kB", "MB", "GB"};
        int kilo = 1024;
        int i = 0;
        double result = size;
        // Division stops at GB, so larger sizes are shown as a large GB number rather than in TB.
        while (i < unit.length - 1 && result >= kilo) {
            result /= kilo;
            i++;
        }
        // Byte counts are printed as whole numbers whatever the precision, e.g. 1023 gives "1023
        // bytes" and 1536 at precision 1 gives "1.5 kB".
        String numPart = (i == 0) ? String.valueOf((long) result) : numberFormat.format(result);
        return numPart + " " + unit[i];
    }
}
