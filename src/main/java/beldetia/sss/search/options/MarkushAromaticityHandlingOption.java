package beldetia.sss.search.options;

import com.google.common.annotations.Beta;

/**
 * Possible values of the Markush aromaticity handling option.
 */
@Beta
public enum MarkushAromaticityHandlingOption implements HasOptionString {

    /**
     * Match aromatic query and aromatic target bond, if the matching is definite in the eyes of the CXN aromaticity model, but otherwise match all ambiguous aromaticity-unspecified query and target bond pairs.
     */
    MATCH_AMBIG_IF_POSSIBLE("ifpossible"),
    /**
     * Match aromatic query and aromatic target bond, if the matching is definite in the eyes of the CXN aromaticity model, but otherwise only match those ambiguous aromaticity-unspecified query and target bond pairs that are kekule-able.
     */
    KEKULE_MATCH_AMBIG("kekule"),
    /**
     * Always match aromatic query and aromatic target bond. Match all ambiguous aromaticity-unspecified query and target bond pairs.
     */
    ALL_MATCH_AMBIG("all");

    /**
     * This is the option key, while each constant's optionString is one of the values that key
     * accepts.
     */
    public static final String OPTION_NAME_STRING = "markushAromHandling";

    /**
     * This enum has no fromString, so parsing a value string back into a constant happens
     * elsewhere.
     */
    private String optionString;

    private MarkushAromaticityHandlingOption(String optionString) {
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
