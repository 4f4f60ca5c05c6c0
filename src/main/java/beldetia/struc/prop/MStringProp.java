package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * String property.
 */
public class MStringProp extends MProp {

    private static final long serialVersionUID = -1467229087913934262L;

    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "string";
    }

    @Override
    public String getPropXSDType() {
        return "string";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public MProp cloneProp() {
        // Strings are immutable, so sharing the value is enough for a copy.
        return new MStringProp(value);
    }

    @Override
    public String toString() {
        // Returns null when the property holds null.
        return value;
    }
}
