package beldetia.struc.graphics.analysis;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds a numeric value to a fixed number of decimal digits. Values that are not numbers are shown
 * unchanged.
 */
public class DoubleFormatter extends Formatter {
    private static final long serialVersionUID = 1L;

    private final int precision;

    /**
     * @param precision number of decimal digits, negative values count as 0
     */
    public DoubleFormatter(int precision) {
        // A precision of -2 becomes 0, so values are rounded to integers.
        this.precision = Math.max(precision, 0);
    }

    @Override
    public String format(String value) {
        if (value == null) {
            return "";
        }
        String s = value.trim();
        try {
            BigDecimal d = new BigDecimal(s);
            // Rounding works on the decimal text, so "2.345" with precision 2 gives "2.35". Plain
            // output avoids exponents: "1E3" with precision 2 gives "1000.00".
            return d.setScale(precision, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            // Text that is not a decimal number, including "NaN" and "Infinity", is shown trimmed
            // and unchanged.
            return s;
        }
    }

    @Override
    public boolean hasPrecision() {
        return true;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    String getCode() {
        // Read back by Formatter.fromCode. For precision 3 the code is "double:3".
        return "double:" + precision;
    }
}
