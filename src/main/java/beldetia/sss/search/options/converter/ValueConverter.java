package beldetia.sss.search.options.converter;

/**
 * Converts a search option value to its text form and back.
 *
 * @param <T> the type of the option field
 */
public interface ValueConverter<T> {

    /**
     * Returns the value part of "name:value".
     */
    String toString(T value);

    /**
     * Parses the text form; the current value is given for converters that modify it.
     *
     * @throws UnknownValueException if the text is not a valid value
     */
    T fromString(T currentValue, String stringForm);
}
