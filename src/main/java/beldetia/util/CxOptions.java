package beldetia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An option string of the form {@code "name1:value1 name2:value2 flag"}: options separated by
 * spaces, or by the separator a leading {@code "sep=X "} names; an option without ':' has the
 * empty value. Names are looked up exactly first, then ignoring case.
 */
public class CxOptions {

    /**
     * Keeps insertion order, which optionNames and toString report. A repeated name keeps its
     * first position but takes the last value.
     */
    private final Map<String, String> options = new LinkedHashMap<>();

    public CxOptions(String optionString) {
        parse(optionString);
    }

    /**
     * Parses the options, accepting only the given names (compared ignoring case).
     *
     * @throws IllegalArgumentException for an option whose name is not among them
     */
    public CxOptions(String[] allowedNames, String optionString) {
        parse(optionString);
        // Only names that were actually parsed are checked, so a null or blank option string
        // always passes.
        for (String name : options.keySet()) {
            boolean known = false;
            for (String allowed : allowedNames) {
                known |= allowed.equalsIgnoreCase(name);
            }
            if (!known) {
                throw new IllegalArgumentException("Unknown option: " + name);
            }
        }
    }

    private void parse(String s) {
        if (s == null) {
            return;
        }
        s = s.trim();
        String separator = null;
        // Only one character after "sep=" becomes the separator; "sep=, a:1,b:2" splits on commas.
        // A bare "sep=" fails the length check and is parsed as an ordinary option.
        if (s.startsWith("sep=") && s.length() > 4) {
            separator = s.substring(4, 5);
            s = s.substring(5).trim();
        }
        List<String> parts = new ArrayList<>();
        if (separator == null) {
            for (String p : s.split("\\s+")) {
                parts.add(p);
            }
        } else {
            int from = 0;
            // Every occurrence splits, so adjacent separators yield empty parts, which the loop
            // below drops.
            for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, from)) {
                parts.add(s.substring(from, i));
                from = i + separator.length();
            }
            parts.add(s.substring(from));
        }
        for (String p : parts) {
            p = p.trim();
            if (p.isEmpty()) {
                continue;
            }
            int colon = p.indexOf(':');
            // Only the first colon splits; "a:b:c" gives the name a and the value "b:c".
            options.put(colon < 0 ? p : p.substring(0, colon), colon < 0 ? "" : p.substring(colon + 1));
        }
    }

    /** The value of the option, "" for a flag without value, null if the option is not given. */
    public String getStringValue(String name) {
        // An exact match wins. Otherwise the first name in insertion order that matches ignoring
        // case is used.
        String v = options.get(name);
        if (v == null) {
            for (Map.Entry<String, String> e : options.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    /**
     * The option as a boolean (see {@link #getBooleanValue}); a flag given without value is true,
     * an absent option gives the default.
     */
    public boolean getBoolValue(String name, boolean defaultValue) {
        String v = getStringValue(name);
        if (v == null) {
            return defaultValue;
        }
        // An empty value (a bare flag) is true. The default applies only when the option is
        // absent, since getBooleanValue sees a non-empty value here.
        return v.isEmpty() || getBooleanValue(name, v, defaultValue);
    }

    /**
     * Reads a boolean option value: y, yes, true, 1 or t are true; n, no, false, 0 or f false;
     * null or empty gives the default.
     *
     * @throws IllegalArgumentException for another value
     */
    public static boolean getBooleanValue(String name, String value, boolean defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // Matching ignores case, so "YES" and "True" are accepted.
        switch (value.toLowerCase()) {
            case "y": case "yes": case "true": case "1": case "t":
                return true;
            case "n": case "no": case "false": case "0": case "f":
                return false;
            default:
                throw new IllegalArgumentException("Bad value for option " + name + ": " + value);
        }
    }

    /** The option names in the order given. */
    public Iterator<String> optionNames() {
        // Iterates over a copy, so options can be removed while iterating without failing the
        // iterator.
        return new ArrayList<>(options.keySet()).iterator();
    }

    /** Removes the option; returns its value, or null if it was not given. */
    public String removeOption(String name) {
        // Matches the exact name only, unlike getStringValue, so a name that differs only in case
        // is not removed.
        return options.remove(name);
    }

    /** Throws the error of an option value that is not one of the option's values. */
    public static void throwBadOptionValueException(char[] value, Object optionName) {
        throw new IllegalArgumentException("Bad value for option " + optionName + ": "
                + (value == null ? "null" : new String(value)));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : options.entrySet()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getKey());
            // Flags are written without a colon, matching how parse reads an option without ':'.
            if (!e.getValue().isEmpty()) {
                sb.append(':').append(e.getValue());
            }
        }
        return sb.toString();
    }
}
