/*
 * Converts Float option values to and from text; parsing ignores the current value.
 */
package beldetia.sss.search.options.converter;

public class FloatOptionConverter implements ValueConverter<Float> {

    public String toString(Float value) {
        return value.toString();
    }

    public Float fromString(Float currentValue, String stringForm) {
        // Text that is not a valid float makes Float.valueOf throw NumberFormatException.
        return Float.valueOf(stringForm);
    }

}
