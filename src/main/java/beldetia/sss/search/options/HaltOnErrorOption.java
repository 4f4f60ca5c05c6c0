/*
 * Maps the three halt-on-error settings to one-letter option strings; toString and getOptionString
 * both return that letter, and fromString parses it back.
 */
package beldetia.sss.search.options;

public enum HaltOnErrorOption implements HasOptionString {
    DEFAULT("d"),
    YES("y"),
    NO("n");

    String optionString;

    private HaltOnErrorOption(String optionString) {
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

    /**
     * Matches the argument against each constant's letter ignoring case, so "Y" gives YES; an
     * argument matching none, null included, returns null instead of throwing.
     */
    public static HaltOnErrorOption fromString(String argument) {
        for (HaltOnErrorOption option : HaltOnErrorOption.values()) {
            if (option.getOptionString().equalsIgnoreCase(argument)) {
                return option;
            }
        }
        return null;
    }

}
