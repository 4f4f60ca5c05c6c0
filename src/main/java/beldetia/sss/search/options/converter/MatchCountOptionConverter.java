/*
 * Converts match count options to and from underscore-separated text, with the literal text null
 * standing for no value.
 */
package beldetia.sss.search.options.converter;

import beldetia.sss.search.MatchCountOptions;

public class MatchCountOptionConverter implements ValueConverter<MatchCountOptions> {
    public static final String MATCH_COUNT_SEPARATOR = "_";

    @Override
    public String toString(MatchCountOptions value) {
        return value == null ? null : value.toString();
    }

    @Override
    public MatchCountOptions fromString(MatchCountOptions currentValue, String stringForm) {
        // Parses back the null that toString returns for a missing value.
        if (stringForm.equals("null")) {
            return null;
        }
        final String[] values = stringForm.split(MATCH_COUNT_SEPARATOR);
        // Two fields pass the first as text and the second as an int; four fields parse as int,
        // boolean, int, boolean, e.g. 1_true_5_false. Boolean.parseBoolean gives false for
        // anything but "true", ignoring case.
        switch (values.length) {
            case 2: return new MatchCountOptions(values[0], Integer.parseInt(values[1]));
            case 4: return new MatchCountOptions(Integer.parseInt(values[0]), Boolean.parseBoolean(values[1]), Integer.parseInt(values[2]), Boolean.parseBoolean(values[3]));
            default:
                throw new UnknownValueException(stringForm);
        }
    }
}
