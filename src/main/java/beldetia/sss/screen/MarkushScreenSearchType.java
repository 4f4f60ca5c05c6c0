package beldetia.sss.screen;

/**
 * The search types Markush screening supports, with their search type constants.
 */
public enum MarkushScreenSearchType {
    /**
     * Only these constants are accepted. Any other value, such as 1 or 3, makes getValue throw.
     */
    SUBSTRUCTURE(2),
    FULL(4),
    DUPLICATE(5),
    FULL_FRAGMENT(7);

    private final int constant;

    MarkushScreenSearchType(int constant) {
        this.constant = constant;
    }

    /** The search type constant ({@link beldetia.sss.SearchConstants}). */
    public int getSearchTypeConstant() {
        return constant;
    }

    /**
     * The Markush screen search type of a search type constant.
     *
     * @throws IllegalArgumentException for search types Markush screening does not support
     */
    public static MarkushScreenSearchType getValue(int searchType) {
        // Linear scan over the four values. Each constant occurs once, so the first match is the
        // only one.
        for (MarkushScreenSearchType t : values()) {
            if (t.constant == searchType) {
                return t;
            }
        }
        throw new IllegalArgumentException("Search type " + searchType + " is not supported by Markush screening.");
    }
}
