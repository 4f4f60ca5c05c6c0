package beldetia.naming.n2s.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces fixed strings in one left-to-right pass: at each position the longest pattern that
 * starts there is replaced, and the scan goes on after it (replacements are not rescanned).
 */
public class AutomatonRewriter {

    private final Map<Character, List<String[]>> rules = new HashMap<>();

    /**
     * @param pairs pattern, replacement, pattern, replacement ...
     */
    public AutomatonRewriter(String... pairs) {
        // An odd count would leave a pattern without a replacement.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Patterns and replacements must come in pairs");
        }
        for (int i = 0; i < pairs.length; i += 2) {
            // Rules are grouped by first character, so an empty pattern fails here.
            rules.computeIfAbsent(pairs[i].charAt(0), k -> new ArrayList<>()).add(new String[] {pairs[i], pairs[i + 1]});
        }
        for (List<String[]> l : rules.values()) {
            // Longest first, so the first hit in rewrite is the longest match. With "ab"->"X" and
            // "abc"->"Y", "abcd" gives "Yd". Patterns of equal length keep their given order.
            l.sort((a, b) -> b[0].length() - a[0].length());
        }
    }

    public String rewrite(String s) {
        // Created only at the first hit. Input without hits is returned as the same string.
        StringBuilder sb = null;
        int i = 0;
        while (i < s.length()) {
            String[] hit = null;
            List<String[]> cand = rules.get(s.charAt(i));
            if (cand != null) {
                for (String[] r : cand) {
                    if (s.startsWith(r[0], i)) {
                        hit = r;
                        break;
                    }
                }
            }
            if (hit == null) {
                if (sb != null) {
                    sb.append(s.charAt(i));
                }
                i++;
            } else {
                if (sb == null) {
                    // Copies the unchanged text before the first hit.
                    sb = new StringBuilder(s.length()).append(s, 0, i);
                }
                sb.append(hit[1]);
                // Goes on after the match, so a replacement is never matched again.
                i += hit[0].length();
            }
        }
        return sb == null ? s : sb.toString();
    }
}
