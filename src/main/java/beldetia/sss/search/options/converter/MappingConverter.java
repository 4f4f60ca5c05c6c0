package beldetia.sss.search.options.converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A converter defined by a table of text forms and values. Subclasses fill the table in
 * {@link #establishMapping()}; the first text mapped to a value is its written form. Parsing
 * ignores case.
 */
public abstract class MappingConverter<T> implements ValueConverter<T> {

    private final Map<String, T> textToValue = new LinkedHashMap<>();
    private final Map<T, String> valueToText = new LinkedHashMap<>();

    protected MappingConverter() {
        // This runs from the superclass constructor, before subclass field initializers, so
        // establishMapping must not rely on subclass fields.
        establishMapping();
    }

    protected abstract void establishMapping();

    protected void map(String text, T value) {
        // Keys are stored in lower case, and a repeated text overwrites its value. A value keeps
        // the first text mapped to it as written.
        textToValue.put(text.toLowerCase(), value);
        valueToText.putIfAbsent(value, text);
    }

    @Override
    public String toString(T value) {
        // A value with no text throws, and so does null.
        String text = valueToText.get(value);
        if (text == null) {
            throw new UnknownValueException(String.valueOf(value));
        }
        return text;
    }

    @Override
    public T fromString(T currentValue, String stringForm) {
        T value = textToValue.get(stringForm.trim().toLowerCase());
        if (value == null) {
            throw new UnknownValueException(stringForm);
        }
        return value;
    }
}
