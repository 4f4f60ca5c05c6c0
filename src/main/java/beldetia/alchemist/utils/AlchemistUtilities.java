package beldetia.alchemist.utils;

/**
 * Small helpers of the Alchemist applications.
 */
public class AlchemistUtilities {

    /** True if the string is null or holds only whitespace. */
    public static boolean isEmpty(String s) {
        // trim drops every character up to a space, so tabs and newlines also count as whitespace.
        return s == null || s.trim().isEmpty();
    }
}
