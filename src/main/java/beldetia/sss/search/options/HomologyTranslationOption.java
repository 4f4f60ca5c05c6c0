package beldetia.sss.search.options;

/**
 * Homology select option. Selects the method used for determining which
 * A:A atom pairs require translation homology search.
 * <ul>
 * <li>ALL - all pairs
 * <li>MARKED - selected pairs
 * <li>NONE - no pairs
 * </ul>
 */
public enum HomologyTranslationOption implements HasOptionString {

    ALL("a"),
    MARKED("m"),
    NONE("n");

    String optionString;

    private HomologyTranslationOption(String optionString) {
        this.optionString = optionString;
    }

    @Override
    public String toString() {
        return optionString;
    }

    /**
     * Parsing is delegated to OptionUtil, unlike the loop-based fromString in the sibling enums,
     * so its handling of unknown input is determined there.
     */
    public static HomologyTranslationOption fromString(String argument){
        return OptionUtil.fromOptionString(HomologyTranslationOption.class,argument);
    }

    @Override
    public String getOptionString() {
        return optionString;
    }
}
