package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Boolean property.
 */
public class MBooleanProp extends MProp {

    private static final long serialVersionUID = 2817493106250873401L;

    private final boolean value;

    public MBooleanProp(boolean value) {
        this.value = value;
    }

    public MBooleanProp(Boolean value) {
        // Unboxing a null Boolean throws NullPointerException.
        this(value.booleanValue());
    }

    /**
     * Parses "true" or "false" (case-insensitively).
     * @throws IllegalArgumentException for other strings
     */
    public MBooleanProp(String s) {
        // Surrounding white space is ignored, so " TRUE " gives true.
        String t = s.trim();
        if (t.equalsIgnoreCase("true")) {
            value = true;
        } else if (t.equalsIgnoreCase("false")) {
            value = false;
        } else {
            throw new IllegalArgumentException("Invalid boolean value \"" + s + "\"");
        }
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "boolean";
    }

    @Override
    public String getPropXSDType() {
        return "boolean";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public MProp cloneProp() {
        return new MBooleanProp(value);
    }

    @Override
    public String toString() {
        // Writes lower case "true" or "false", which the String constructor reads back.
        return String.valueOf(value);
    }
}
