package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Integer array property.
 */
public class MIntegerArrayProp extends MProp {

    private static final long serialVersionUID = 3317808129406377152L;

    private final int[] value;

    public MIntegerArrayProp(int[] value) {
        // The array is stored as given, and getIntArray() returns this same array.
        this.value = value;
    }

    /**
     * Parses an array of n integers separated by the delimiter character delim (whitespace if
     * delim is 0).
     * @throws IllegalArgumentException if the number of elements differs from n or an element
     *         is not an integer
     */
    public MIntegerArrayProp(String s, int n, int delim) {
        // A negative n accepts any count. With delim ',' the text "1, 2, 3" gives {1, 2, 3}, as
        // the elements come back trimmed.
        String[] a = PropStrings.split(s, n, delim);
        value = new int[a.length];
        for (int i = 0; i < a.length; ++i) {
            // An empty element, as from "1,,2", throws NumberFormatException, which is an
            // IllegalArgumentException.
            value[i] = Integer.parseInt(a[i]);
        }
    }

    public int[] getIntArray() {
        return value;
    }

    @Override
    public String getPropType() {
        return "integer";
    }

    @Override
    public String getPropXSDType() {
        return "integer";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public MProp cloneProp() {
        return new MIntegerArrayProp(value.clone());
    }

    @Override
    public String toString() {
        Integer[] a = new Integer[value.length];
        for (int i = 0; i < a.length; ++i) {
            a[i] = value[i];
        }
        // Always joined with spaces, whatever delimiter was parsed, e.g. {1, 2} gives "1 2".
        return PropStrings.join(a);
    }
}
