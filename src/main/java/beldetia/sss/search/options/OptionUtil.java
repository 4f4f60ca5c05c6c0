package beldetia.sss.search.options;

import beldetia.sss.search.options.converter.UnknownValueException;

/**
 * Helpers for option values with text forms.
 */
public final class OptionUtil {

    private OptionUtil() {
    }

    /**
     * Returns the constant of the enum whose option string equals the argument (ignoring case).
     *
     * @throws UnknownValueException if no constant has that option string
     */
    public static <E extends Enum<E> & HasOptionString> E fromOptionString(Class<E> cls, String argument) {
        // Constants are tried in declaration order, so the first one with a matching string wins.
        // A null argument throws NullPointerException.
        for (E e : cls.getEnumConstants()) {
            if (e.getOptionString().equalsIgnoreCase(argument.trim())) {
                return e;
            }
        }
        throw new UnknownValueException(argument);
    }
}
