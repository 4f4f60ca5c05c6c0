package beldetia.sss.search.options;

/**
 * Additional Homology search options regarding the matching between query and target.
 */
public enum TargetHomologyMatchingMode implements HasOptionString {

    /**
     * All :Q and :T vars should match to anything
     */
    ALL("all"),
    /**
     * Excludes XX atoms from the matching.
     */
    EXCLUDE_XX("excludeXX");

    /**
     * This is the option key name; the constants' strings are its values, such as "excludeXX".
     */
    public static final String OPTION_NAME_STRING = "targetHomologyMatchingMode";

    /**
     * Values are mixed case, for example "excludeXX", and no parser is defined in this enum.
     */
    private String optionString;

    private TargetHomologyMatchingMode(String optionString) {
        this.optionString = optionString;
    }

    @Override
    public String toString() {
        return optionString;
    }

    @Override
    public String getOptionString() {
        return optionString;
    }
}
