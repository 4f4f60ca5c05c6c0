package beldetia.sss.search.options.converter;

/**
 * Boolean option values: "y", "yes", "true", "1" and "n", "no", "false", "0"; written as y/n.
 */
public enum BooleanConverter implements ValueConverter<Boolean> {
    INSTANCE;

    @Override
    public String toString(Boolean value) {
        // A null value throws NullPointerException on unboxing.
        return value ? "y" : "n";
    }

    @Override
    public Boolean fromString(Boolean currentValue, String stringForm) {
        // Trimmed and compared case-insensitively, so " TRUE " parses. The current value is
        // ignored.
        switch (stringForm.trim().toLowerCase()) {
            case "y":
            case "yes":
            case "true":
            case "1":
                return Boolean.TRUE;
            case "n":
            case "no":
            case "false":
            case "0":
                return Boolean.FALSE;
            default:
                throw new UnknownValueException(stringForm);
        }
    }
}
