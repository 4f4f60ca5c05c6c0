/*
 * Converts a set of Markush screening types to and from text: a boolean flag, optionally followed
 * by a colon and a comma-separated list of types. toString writes only y or n, so parsing the
 * rendered form of any non-empty set yields every type.
 */
package beldetia.sss.search.options.converter;

import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.util.StringUtil;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class MarkushScreeningOptionsConverter implements ValueConverter<Set<MarkushScreeningType>> {

    @Override public String toString(Set<MarkushScreeningType> value) {
        // Only emptiness is kept: any non-empty set renders as y.
        boolean markushScreeningEnabled = value.size() > 0;
        final String result;
        if (markushScreeningEnabled) {
            result = "y";
        } else {
            result = "n";
        }
        return result;
    }

    @Override public Set<MarkushScreeningType> fromString(Set<MarkushScreeningType> currentValue, String stringForm){
        // The trailing space keeps a form like "y:" at two parts ("y", " "), since split drops
        // trailing empty strings. "y:a,b" gives ("y", "a,b "), and "y:a:b" gives three parts and
        // is rejected.
        final String[] parts = (stringForm + " ").split(":");
        if (parts.length != 2 && parts.length != 1) {
            throw new UnknownValueException(stringForm);
        }

        // The flag is always parsed, even when a type list follows it.
        final boolean enabled = BooleanConverter.INSTANCE.fromString(null, parts[0].trim());
        if (enabled) {
            if (parts.length == 1) {
                return getAllMarkushScreeningOptions();
            } else {
                final String typesString = parts[1].trim();
                // An empty list after the colon means all types, the same as no colon at all.
                return StringUtil.isNullOrEmpty(typesString) ? getAllMarkushScreeningOptions() : getSpecificMarkushScreeningTypes(typesString);
            }
        } else {
            // A false flag gives an empty set and ignores any types listed after the colon.
            return new HashSet<MarkushScreeningType>();
        }
    }

    public Set<MarkushScreeningType> getAllMarkushScreeningOptions() {
        // Returns a new mutable set on each call, so callers may change it.
        return Sets.newHashSet(MarkushScreeningType.values());
    }

    public Set<MarkushScreeningType> getSpecificMarkushScreeningTypes(String typesString) {
        Set<MarkushScreeningType> result = new HashSet<>();
        final String[] parts = typesString.split(",");
        for (final String typeString : parts) {
            // Each token is passed to MarkushScreeningType.fromString as it stands; duplicate
            // types collapse into one entry of the set.
            result.add(MarkushScreeningType.fromString(typeString));
        }
        return result;
    }
}
