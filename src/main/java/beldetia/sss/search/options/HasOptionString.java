package beldetia.sss.search.options;

/**
 * An option value with a text form used in option strings.
 */
public interface HasOptionString {
    /**
     * OptionUtil compares this, ignoring case, with the trimmed input.
     */
    String getOptionString();
}
