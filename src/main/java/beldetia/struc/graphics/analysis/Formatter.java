package beldetia.struc.graphics.analysis;

import java.io.Serializable;

/**
 * Turns the text value of an evaluated analysis term into the text shown in an analysis box.
 */
public abstract class Formatter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Formats the evaluated value.
     * @param value the value as the evaluator returned it
     * @return the text to show
     */
    public abstract String format(String value);

    /**
     * Tells whether the formatter has a number of decimal digits that the user may set.
     */
    public boolean hasPrecision() {
        return false;
    }

    /**
     * Returns the number of decimal digits, or -1 if the formatter has no precision.
     */
    public int getPrecision() {
        return -1;
    }

    /**
     * Returns the short code of this formatter used in the term settings string.
     */
    String getCode() {
        // Every code returned here must be one that fromCode recognizes.
        return "default";
    }

    /**
     * Creates a formatter from its code written by {@link #getCode()}.
     */
    static Formatter fromCode(String code) {
        if (code.startsWith("double:")) {
            // Seven is the length of "double:". A non-integer rest throws NumberFormatException.
            return new DoubleFormatter(Integer.parseInt(code.substring(7).trim()));
        }
        if ("formula".equals(code)) {
            return new FormulaFormatter();
        }
        // "default" and any unknown code both give the default formatter.
        return new DefaultFormatter();
    }
}
