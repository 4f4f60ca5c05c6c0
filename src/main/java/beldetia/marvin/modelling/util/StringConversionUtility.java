package beldetia.marvin.modelling.util;

import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Conversions of the text forms used by the modelling tools.
 */
public class StringConversionUtility {

    /**
     * The bit set of a string of '0'/'1' characters: bit i is set if character i is '1'.
     *
     * @throws IllegalArgumentException for any other character
     */
    public static BitSet bitSetFromString(String s) {
        // The size is only a hint: trailing '0' characters do not show in length(). An empty
        // string gives an empty set.
        BitSet b = new BitSet(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '1') {
                b.set(i);
            } else if (c != '0') {
                throw new IllegalArgumentException("Not a bit string: " + s);
            }
        }
        return b;
    }

    /**
     * The text of the next block between a line holding "{" and the line holding the matching
     * "}" (the lines in between, joined by newlines), read from a tokenizer of lines; null if no
     * block starts.
     */
    public static String getStringBlock(StringTokenizer lines) {
        while (lines.hasMoreTokens()) {
            // Lines before the opening "{" are consumed and lost from the tokenizer.
            if (lines.nextToken().trim().equals("{")) {
                StringBuilder sb = new StringBuilder();
                int depth = 1;
                while (lines.hasMoreTokens()) {
                    String line = lines.nextToken();
                    String t = line.trim();
                    if (t.equals("{")) {
                        // Inner braces are kept in the text; only the matching "}" ends the block.
                        depth++;
                    } else if (t.equals("}") && --depth == 0) {
                        return sb.toString();
                    }
                    // Newlines go only between lines, so the text has no trailing newline.
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(line);
                }
                // If the block is not closed, the text read up to the end is returned.
                return sb.toString();
            }
        }
        return null;
    }
}
