package beldetia.jep;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Function;

/**
 * Helpers for presenting Chemical Terms results.
 */
public class EvaluatorUtils {

    private EvaluatorUtils() {
    }

    /**
     * Gives the text of a result: the logical constants as "true", "false" or "undecided",
     * numbers through the formatter, arrays comma separated, molecules as SMILES, atoms by symbol.
     */
    public static String toString(Object result, Function<Double, String> format) {
        // Null, also as an element of an object array, gives empty text.
        if (result == null) {
            return "";
        }
        // Checked by identity and ahead of the type tests, so the three constants never reach the
        // number or boolean branches.
        if (result == ChemFunction.TRUE) {
            return "true";
        }
        if (result == ChemFunction.FALSE) {
            return "false";
        }
        if (result == ChemFunction.UNDECIDED) {
            return "undecided";
        }
        if (result instanceof Number) {
            // Every number type goes through the formatter as a double, so an Integer 3 is passed
            // as 3.0.
            return format.apply(((Number) result).doubleValue());
        }
        if (result instanceof Boolean) {
            return result.toString();
        }
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smiles");
        }
        if (result instanceof MolAtom) {
            return ((MolAtom) result).getSymbol();
        }
        StringBuilder sb = new StringBuilder();
        if (result instanceof double[]) {
            for (double d : (double[]) result) {
                sb.append(sb.length() > 0 ? ", " : "").append(format.apply(d));
            }
            return sb.toString();
        }
        if (result instanceof int[]) {
            for (int i : (int[]) result) {
                sb.append(sb.length() > 0 ? ", " : "").append(i);
            }
            return sb.toString();
        }
        if (result instanceof Object[]) {
            Object[] a = (Object[]) result;
            for (int i = 0; i < a.length; i++) {
                sb.append(i > 0 ? ", " : "").append(toString(a[i], format));
            }
            return sb.toString();
        }
        return result.toString();
    }
}
