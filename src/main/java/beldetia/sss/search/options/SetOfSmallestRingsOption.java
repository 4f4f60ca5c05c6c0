/*
 * Maps the two ring-set choices to one-letter option strings; toString and getOptionString both
 * return that letter, so the printed form equals the option form.
 */
package beldetia.sss.search.options;

public enum SetOfSmallestRingsOption implements HasOptionString {
    SSSR("s"),
    CSSR("c");

    String optionString;

    private SetOfSmallestRingsOption(String optionString) {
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
     * Scans values() with a case-insensitive match, so "C" gives CSSR; unknown or null input
     * returns null rather than throwing, and callers must handle that result.
     */
    public static SetOfSmallestRingsOption fromString(String argument) {
        for (SetOfSmallestRingsOption option : SetOfSmallestRingsOption.values()) {
            if (option.getOptionString().equalsIgnoreCase(argument)) {
                return option;
            }
        }
        return null;
    }

}
