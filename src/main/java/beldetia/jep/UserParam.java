package beldetia.jep;

/**
 * Describes a parameter of a Chemical Terms function, for code assist and help texts.
 */
public class UserParam {

    private final String name;
    private final String type;
    private final boolean mandatory;
    private final boolean multiple;

    public UserParam(String name, String type, boolean mandatory, boolean multiple) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiple = multiple;
    }

    public String getName() {
        return name;
    }

    /** The parameter type as shown to users, e.g. "molecule", "atom", "string". */
    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** Whether the parameter may be repeated. */
    public boolean isMultiple() {
        return multiple;
    }
}
