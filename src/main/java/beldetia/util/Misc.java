package beldetia.util;

/**
 * Small helpers without a better home.
 */
public class Misc {

    private Misc() {
    }

    /** Whether the two strings are equal; two nulls are equal, a null and a string are not. */
    public static boolean isEqual(String a, String b) {
        // Only a needs a null test, as a.equals(null) is false.
        return a == null ? b == null : a.equals(b);
    }
}
