package beldetia.calculator;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Turns the results of a calculator into the text (or the molecules) a command-line run writes:
 * one column per value, each ending with a tab, headed by {@link #getHeader(String)}. Calculators
 * give their own formatter ({@link Calculator#getFormatter()}) to write their result types.
 */
public class CalculatorFormatter {

    /** A formatted result: text, or result molecules to be written in a molecule format. */
    public static class FormattedResult {
        private final String text;
        private final Molecule[] molecules;
        private final String format;

        public FormattedResult(String text) {
            this.text = text;
            this.molecules = null;
            this.format = null;
        }

        /**
         * @param molecules the result molecules
         * @param format    the molecule format they are written in
         */
        public FormattedResult(Molecule[] molecules, String format) {
            this.text = null;
            this.molecules = molecules;
            this.format = format;
        }

        /** The text, or the molecules exported one after the other in the format. */
        @Override
        public String toString() {
            if (molecules == null) {
                // A formatted result made from text gives that text unchanged.
                return text;
            }
            StringBuilder sb = new StringBuilder();
            for (Molecule m : molecules) {
                try {
                    // The molecules are written one after the other in array order; the first
                    // export error stops the whole output.
                    sb.append(MolExporter.exportToFormat(m, format));
                } catch (IOException e) {
                    throw new IllegalArgumentException("Cannot write the result in format " + format + ": "
                            + e.getMessage(), e);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Formats a result: an array or collection value by value through {@link #convertSingle(Object)},
     * anything else as one value.
     */
    public FormattedResult convert(Object o) {
        StringBuilder sb = new StringBuilder();
        // The null check comes first because getClass() on null throws; null itself is written as
        // "null" and a tab.
        if (o != null && o.getClass().isArray()) {
            // Array.get boxes primitive elements, so the values of a double[] reach convertSingle
            // as Double and are rounded.
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(convertSingle(Array.get(o, i)));
            }
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                sb.append(convertSingle(e));
            }
        } else {
            sb.append(convertSingle(o));
        }
        return new FormattedResult(sb.toString());
    }

    /** The column of one value: its text (numbers with at most 2 decimals) and a tab. */
    protected String convertSingle(Object o) {
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // NaN is checked because Math.round(NaN) is 0. Example: 1.23456 gives round(123.456) =
            // 123 and then 1.23; 2.5 stays "2.5".
            return (Double.isNaN(d) ? "NaN" : String.valueOf(Math.round(d * 100) / 100.0)) + "\t";
        }
        // Other values are written through toString(), null as "null".
        return o + "\t";
    }

    /** Whether the results are headed by a header line. */
    public boolean needHeader() {
        return true;
    }

    /** The header line of the command's results: the command name as the column title. */
    public String getHeader(String command) {
        // A single column title, ended by a tab like the values.
        return command + "\t";
    }
}
