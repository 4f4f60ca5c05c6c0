package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Byte array property.
 */
public class MByteArrayProp extends MProp {

    private static final long serialVersionUID = 1530622925785316530L;

    private final byte[] value;

    public MByteArrayProp(byte[] value) {
        // The array is kept as given, so later changes to it show in this property.
        this.value = value;
    }

    /**
     * Parses an array of n byte values (-128..255) separated by the delimiter character delim
     * (whitespace if delim is 0).
     * @throws IllegalArgumentException if the number of elements differs from n or an element
     *         is not a byte value
     */
    public MByteArrayProp(String s, int n, int delim) {
        String[] a = PropStrings.split(s, n, delim);
        value = new byte[a.length];
        for (int i = 0; i < a.length; ++i) {
            // A non-integer element throws NumberFormatException, which is an
            // IllegalArgumentException.
            int b = Integer.parseInt(a[i]);
            // The range accepts both signed and unsigned forms. Values 128 to 255 wrap in the
            // cast, for example 200 becomes -56.
            if (b < Byte.MIN_VALUE || b > 255) {
                throw new IllegalArgumentException("Invalid byte value " + b);
            }
            value[i] = (byte) b;
        }
    }

    public byte[] getByteArray() {
        return value;
    }

    @Override
    public String getPropType() {
        return "byte";
    }

    @Override
    public String getPropXSDType() {
        return "byte";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public MProp cloneProp() {
        // The clone gets its own copy of the bytes.
        return new MByteArrayProp(value.clone());
    }

    @Override
    public String toString() {
        Byte[] a = new Byte[value.length];
        for (int i = 0; i < a.length; ++i) {
            a[i] = value[i];
        }
        // Written signed, so an input of 200 is written back as -56, which parses to the same
        // byte.
        return PropStrings.join(a);
    }
}
