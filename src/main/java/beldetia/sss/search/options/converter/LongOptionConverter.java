/*
 * Converts Long option values to and from text; parsing ignores the current value.
 */
package beldetia.sss.search.options.converter;

public class LongOptionConverter implements ValueConverter<Long> {

    public String toString(Long value) {
        return value.toString();
    }

    public Long fromString(Long currentValue, String stringForm) {
        // Text that is not a valid long makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(stringForm);
    }

}
