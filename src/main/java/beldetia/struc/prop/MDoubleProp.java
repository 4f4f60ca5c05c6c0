package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Double precision floating point property.
 */
public class MDoubleProp extends MProp {

    private static final long serialVersionUID = 7025193377402671193L;

    private final double value;

    public MDoubleProp(double value) {
        this.value = value;
    }

    /**
     * Parses a floating point number.
     * @throws NumberFormatException if s is not a number
     */
    public MDoubleProp(String s) {
        // A null s throws NullPointerException here. Double.parseDouble also accepts forms such as
        // "NaN", "Infinity" and "1e3".
        this(Double.parseDouble(s.trim()));
    }

    public double doubleValue() {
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
        return new MDoubleProp(value);
    }

    @Override
    public String toString() {
        // The output reads back through the String constructor to the same value, e.g. 1e10 gives
        // "1.0E10".
        return String.valueOf(value);
    }
}
