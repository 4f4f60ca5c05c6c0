/*
 * A token for a special prefix whose type is SPIRO or CYCLO when its name matches either word
 * ignoring case, and NOT_SET otherwise. It carries a separate value string that getValue and isVal
 * use instead of the name.
 */
package beldetia.naming.n2s.lex.data;

public class SpecialGroup extends Token {
    public static final int NOT_SET = -1;
    public static final int SPIRO = 0;
    public static final int CYCLO = 1;

    private int type;
    private String value;

    public SpecialGroup(String name, String value) {
        super(name);
        this.value = value;
        if (name.equalsIgnoreCase("spiro")) {
            this.type = SPIRO;
        } else if (name.equalsIgnoreCase("cyclo")) {
            this.type = CYCLO;
        } else {
            this.type = NOT_SET;
        }
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * True only for the two recognised types, since NOT_SET is the lowest code.
     */
    public boolean valid() {
        return type > NOT_SET;
    }

    @Override
    public boolean isVal(String val) {
        // Compares against the stored value, not the name; a null value gives false.
        return val.equals(value);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case SPIRO:
                return "SPIRO";
            case CYCLO:
                return "CYCLO";
            default:
                return "ERROR " + type;
        }
    }
}
