package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Double array property.
 */
public class MDoubleArrayProp extends MProp {

    private static final long serialVersionUID = -8045571640961232096L;

    private final double[] value;

    public MDoubleArrayProp(double[] value) {
        // The array is kept as given, so later changes to it show in this property.
        this.value = value;
    }

    /**
     * Parses an array of n numbers separated by the delimiter character delim (whitespace if
     * delim is 0).
     * @throws IllegalArgumentException if the number of elements differs from n or an element
     *         is not a number
     */
    public MDoubleArrayProp(String s, int n, int delim) {
        String[] a = PropStrings.split(s, n, delim);
        value = new double[a.length];
        for (int i = 0; i < a.length; ++i) {
            // Accepts "NaN", "Infinity" and surrounding white space. Bad input throws
            // NumberFormatException, which is an IllegalArgumentException.
            value[i] = Double.parseDouble(a[i]);
        }
    }

    public double[] getDoubleArray() {
        return value;
    }

    @Override
    public String getPropType() {
        return "double";
    }

    @Override
    public String getPropXSDType() {
        return "double";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public MProp cloneProp() {
        // The clone gets its own copy of the values.
        return new MDoubleArrayProp(value.clone());
    }

    @Override
    public String toString() {
        // Each value is boxed into a Double before being joined.
        Double[] a = new Double[value.length];
        for (int i = 0; i < a.length; ++i) {
            a[i] = value[i];
        }
        return PropStrings.join(a);
    }
}
