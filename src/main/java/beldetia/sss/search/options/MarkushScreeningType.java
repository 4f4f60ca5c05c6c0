package beldetia.sss.search.options;

import beldetia.sss.search.options.converter.UnknownValueException;

/**
 * The screening methods of Markush search.
 */
public enum MarkushScreeningType {
    ATOMSTAT,
    FINGERPRINT;

    /**
     * Returns the type of the given name, ignoring case.
     *
     * @throws UnknownValueException for an unknown name
     */
    public static MarkushScreeningType fromString(String name) {
        for (MarkushScreeningType t : values()) {
            // Only the input is trimmed. A null name throws NullPointerException, not
            // UnknownValueException.
            if (t.name().equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        throw new UnknownValueException(name);
    }
}
