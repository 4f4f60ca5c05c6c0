package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Integer property.
 */
public class MIntegerProp extends MProp {

    private static final long serialVersionUID = -5409184337012485734L;

    private final int value;

    public MIntegerProp(int value) {
        this.value = value;
    }

    /**
     * Parses a decimal integer.
     * @throws NumberFormatException if s is not an integer
     */
    public MIntegerProp(String s) {
        // The trim is needed because Integer.parseInt rejects surrounding whitespace. "2147483648"
        // (out of range) and "1.0" throw NumberFormatException.
        this(Integer.parseInt(s.trim()));
    }

    public int intValue() {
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
        return new MIntegerProp(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
