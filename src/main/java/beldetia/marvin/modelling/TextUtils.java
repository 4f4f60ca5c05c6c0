package beldetia.marvin.modelling;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of the modelling tools: number padding, lists and the option string syntax
 * {@code [name]{arg1}{arg2}[name2]...} of the cleaner.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** The number left-padded with the character to the width, e.g. (5, 3, '0') gives "005". */
    public static String formatNumber(int n, int width, char pad) {
        // A number longer than the width is not cut, e.g. (12345, 3, '0') gives "12345".
        StringBuilder sb = new StringBuilder(Integer.toString(n));
        while (sb.length() < width) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /** The items of a list separated by commas and/or whitespace; empty items are dropped. */
    public static String[] split(String s) {
        List<String> r = new ArrayList<>();
        // An empty or blank string gives an empty array, and leading separators leave no empty
        // first item.
        for (String t : s.trim().split("[,\\s]+")) {
            if (!t.isEmpty()) {
                r.add(t);
            }
        }
        return r.toArray(new String[0]);
    }

    /**
     * Splits an option string: each option starts with its name in square brackets and is
     * followed by its arguments, each in curly braces or separated by whitespace. Returns one
     * array per option, the name first. Text before the first option belongs to an option named
     * {@code defaultName} (dropped if that is null).
     *
     * @throws IllegalArgumentException on an unclosed bracket or brace
     */
    public static String[][] tokenizeOptions(String opts, String defaultName) {
        List<String[]> options = new ArrayList<>();
        // With a null default name there is no current option, so words and braces before the
        // first [ are dropped.
        List<String> current = null;
        if (defaultName != null) {
            current = new ArrayList<>();
            current.add(defaultName);
        }
        StringBuilder word = new StringBuilder();
        int i = 0;
        while (i < opts.length()) {
            char c = opts.charAt(i);
            if (c == '[' || c == '{') {
                char close = c == '[' ? ']' : '}';
                // Brackets do not nest: the first closing character ends the group, so "{a{b}"
                // gives "a{b".
                int end = opts.indexOf(close, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed " + c + " in option string: " + opts);
                }
                // A pending word is flushed first, so "abc{d}" gives the two items "abc" and "d".
                flush(word, current);
                String text = opts.substring(i + 1, end).trim();
                if (c == '[') {
                    // The previous option is kept unless it is the default name with no arguments.
                    // This also drops an explicit [d] without arguments when d is the default
                    // name.
                    if (current != null && (current.size() > 1 || defaultName == null || !current.get(0).equals(defaultName))) {
                        options.add(current.toArray(new String[0]));
                    }
                    current = new ArrayList<>();
                    current.add(text);
                } else if (current != null) {
                    current.add(text);
                }
                i = end + 1;
            } else if (Character.isWhitespace(c)) {
                flush(word, current);
                i++;
            } else {
                word.append(c);
                i++;
            }
        }
        // The last word and the last option are added the same way as at a '['.
        flush(word, current);
        if (current != null && (current.size() > 1 || defaultName == null || !current.get(0).equals(defaultName))) {
            options.add(current.toArray(new String[0]));
        }
        return options.toArray(new String[0][]);
    }

    private static void flush(StringBuilder word, List<String> current) {
        if (word.length() > 0 && current != null) {
            current.add(word.toString());
        }
        // The word is cleared even when no option takes it.
        word.setLength(0);
    }
}
