package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Command line queue: options are looked up by their short or long name and marked as used with
 * their values, so that a repeated lookup with the same number of tokens finds the next
 * occurrence, a lookup with another number of tokens may read an occurrence again, and
 * {@link #notUsed()} returns what no lookup has used. A value missing from the command line can
 * come from saved settings, under the key the lookup names; a required option that may come
 * from the settings is then the caller's to default (its value is null if they lack it).
 */
public class CLQ {

    private final List<String> args;
    private final Properties settings;
    private final boolean[] used;
    /**
     * This maps a token index to the token counts it has been read with. The same count skips that
     * occurrence, while another count may read it again.
     */
    private final Map<Integer, Set<Integer>> readWith = new HashMap<Integer, Set<Integer>>();

    /**
     * Creates the queue.
     * @param args the command line arguments
     * @param settings saved settings for the lookups that accept them, or null
     */
    public CLQ(String[] args, Properties settings) {
        this.args = new ArrayList<String>(Arrays.asList(args));
        this.settings = settings;
        // used runs parallel to args; the list is never resized, so the indices stay in step.
        this.used = new boolean[args.length];
    }

    /**
     * Takes an option with a fixed number of tokens off the queue.
     * @param shortName the short option name, e.g. "-o"
     * @param longName the long option name, e.g. "--output", or ""
     * @param key the settings key that gives the value when the option is absent, or ""
     * @param count the number of tokens, the option name included (1 for a flag)
     * @param required whether a missing option is an error (with settings to read, a null value)
     * @param fromSettings whether the settings may give the value
     * @return the option, or null if it is absent
     * @throws ArgumentException if the option lacks its values, or is required and absent
     */
    public Parameter lookup(String shortName, String longName, String key, int count,
                            boolean required, boolean fromSettings) throws ArgumentException {
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            Set<Integer> counts = readWith.get(i);
            // An empty long name means there is none; without the length check an empty token
            // would match it.
            if ((a.equals(shortName) || (longName.length() != 0 && a.equals(longName)))
                    && (counts == null || !counts.contains(count))) {
                // A negative count takes every following token up to the next option. Otherwise
                // count includes the option name, so count 2 takes one value.
                int n = count < 0 ? countValues(i + 1) : count - 1;
                // The last value sits at i + n. ["-o"] with count 2 gives i = 0, n = 1, and
                // throws. Values are not checked for looking like options.
                if (i + n >= args.size()) {
                    throw new ArgumentException("Option " + a + " needs " + n + " value(s).");
                }
                if (counts == null) {
                    counts = new HashSet<Integer>();
                    readWith.put(i, counts);
                }
                counts.add(count);
                // The option and its values are marked used, which hides them from positional
                // lookups and notUsed(); re-reading is governed by readWith alone.
                Arrays.fill(used, i, i + 1 + n, true);
                // The values are copied out of the subList view.
                return new Parameter(a, new ArrayList<String>(args.subList(i + 1, i + 1 + n)));
            }
        }
        // Settings are consulted only when no usable occurrence is on the line.
        if (fromSettings && settings != null && key.length() != 0
                && (required || settings.getProperty(key) != null)) {
            // a required option left to the settings reads as null when they lack it too
            return new Parameter(key, Arrays.asList(settings.getProperty(key)));
        }
        if (required) {
            throw new ArgumentException("Missing option " + shortName
                    + (longName.length() != 0 ? " (" + longName + ")" : "") + ".");
        }
        return null;
    }

    /**
     * Takes an option known by one name off the queue.
     * @see #lookup(String, String, String, int, boolean, boolean)
     */
    public Parameter lookup(String name, String key, int count, boolean required,
                            boolean fromSettings) throws ArgumentException {
        return lookup(name, "", key, count, required, fromSettings);
    }

    /**
     * Takes an option with all the values that follow it (up to the next option) off the queue.
     * @see #lookup(String, String, String, int, boolean, boolean)
     */
    public Parameter lookup(String shortName, String longName, String key, boolean required,
                            boolean fromSettings) throws ArgumentException {
        return lookup(shortName, longName, key, -1, required, fromSettings);
    }

    /**
     * Takes positional tokens: the one at the given index among those not used yet and the unused
     * ones after it. The parameter's name is its first token.
     * @param index the position in the queue
     * @param count the number of tokens
     * @param key the settings key that gives the value when the queue is too short, or ""
     * @param required whether a missing parameter is an error
     * @param fromSettings whether the settings may give the value
     * @return the parameter, or null if the queue is too short
     * @throws ArgumentException if the parameter is required and missing
     */
    public Parameter lookup(int index, int count, String key, boolean required,
                            boolean fromSettings) throws ArgumentException {
        List<Integer> free = new ArrayList<Integer>();
        for (int i = 0; i < args.size(); i++) {
            if (!used[i]) {
                free.add(i);
            }
        }
        // index counts among the unused tokens only. With "a -x b" and -x used, index 1 is "b".
        if (index + count <= free.size()) {
            List<String> values = new ArrayList<String>();
            for (int k = index; k < index + count; k++) {
                // Marking the tokens used means the same index next time reaches the following
                // tokens.
                used[free.get(k)] = true;
                values.add(args.get(free.get(k)));
            }
            return new Parameter(values.get(0), values);
        }
        if (fromSettings && settings != null && key.length() != 0 && settings.getProperty(key) != null) {
            return new Parameter(key, Arrays.asList(settings.getProperty(key)));
        }
        // Unlike option lookups, a required positional parameter whose settings lack it throws.
        if (required) {
            throw new ArgumentException("Missing parameter " + (index + 1) + ".");
        }
        return null;
    }

    /**
     * Takes the next token that no lookup has used.
     * @return the token, or null if every token is used
     */
    public String notUsed() {
        for (int i = 0; i < args.size(); i++) {
            if (!used[i]) {
                used[i] = true;
                return args.get(i);
            }
        }
        return null;
    }

    /** The number of tokens from the given position up to the next option. */
    private int countValues(int from) {
        int n = 0;
        while (from + n < args.size() && !isOption(args.get(from + n))) {
            n++;
        }
        return n;
    }

    private static boolean isOption(String s) {
        // "-5" and "-.5" are values, not options, and a lone "-" is a value too.
        return s.length() > 1 && s.charAt(0) == '-' && !Character.isDigit(s.charAt(1))
                && s.charAt(1) != '.';
    }

    /**
     * An option or positional parameter taken off the queue, with its values.
     */
    public static class Parameter {

        private final String name;
        private final List<String> values;

        Parameter(String name, List<String> values) {
            this.name = name;
            this.values = values;
        }

        /** The option name, or the first token of a positional parameter. */
        public String name() {
            return name;
        }

        /** The first value, or null if there is none. */
        public String getString() {
            return getString(0);
        }

        /** The i-th value, or null if there is none. */
        public String getString(int i) {
            return i < values.size() ? values.get(i) : null;
        }

        /** The first value as a number. */
        public double getDouble() {
            return getDouble(0);
        }

        /** The i-th value as a number. */
        public double getDouble(int i) {
            // A missing value makes parseDouble throw NullPointerException; malformed text throws
            // NumberFormatException.
            return Double.parseDouble(getString(i));
        }

        /** The first value as an integer. */
        public int getInt() {
            // parseInt throws NumberFormatException for a missing or non-integer value.
            return Integer.parseInt(getString());
        }
    }
}
