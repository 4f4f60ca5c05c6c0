package beldetia.sss.search.options;

/**
 * How an atom property (charge, isotope, radical) of the query is matched: by default a value
 * given in the query must be matched, IGNORE never compares it, EXACT compares it always.
 */
public enum AtomPropertyMatchingOption {
    DEFAULT,
    IGNORE,
    EXACT;

    /** The option of a search option value (0 default, 1 ignore, 2 exact). */
    public static AtomPropertyMatchingOption fromSearchOptionValue(int value) {
        // Any other value, including negatives, gives DEFAULT.
        switch (value) {
            case 1:
                return IGNORE;
            case 2:
                return EXACT;
            default:
                return DEFAULT;
        }
    }
}
