package beldetia.naming.document.annotate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Wraps a piece of HTML source in an annotation tag. When the piece holds tags other than the
 * allowed container tags (e.g. "benz&lt;b&gt;ene&lt;/b&gt;"), one annotation tag could not nest
 * properly, so each run of text between such tags gets an annotation tag of its own.
 */
final class MultiAnnotate {

    private MultiAnnotate() {
    }

    /**
     * @param source the HTML source of the annotated text
     * @param tagName the annotation tag, e.g. "span"
     * @param attributes the attributes of the annotation tag
     * @param containerTags tags allowed inside one annotation tag, or null for none
     */
    static String annotate(String source, String tagName, String attributes, String[] containerTags) {
        // Null or empty attributes give a bare tag with no trailing space.
        String open = "<" + tagName + (attributes == null || attributes.isEmpty() ? "" : " " + attributes) + ">";
        String close = "</" + tagName + ">";
        List<String> parts = split(source);
        List<String> allowed = containerTags == null ? List.of() : Arrays.asList(containerTags);
        boolean contiguous = true;
        for (String p : parts) {
            // Opening and closing tags both count by name and compare lowercased, so containerTags
            // must be lowercase to match.
            if (isTag(p) && !allowed.contains(tagNameOf(p))) {
                contiguous = false;
            }
        }
        if (contiguous) {
            return open + source + close;
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Whitespace-only runs stay unwrapped. For example, "benz<b>ene</b>" gives
            // "<span>benz</span><b><span>ene</span></b>".
            if (isTag(p) || p.trim().isEmpty()) {
                sb.append(p);
            } else {
                sb.append(open).append(p).append(close);
            }
        }
        return sb.toString();
    }

    /** Tags and the text runs between them, in order. */
    private static List<String> split(String s) {
        List<String> res = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int lt = s.indexOf('<', i);
            int gt = lt < 0 ? -1 : s.indexOf('>', lt);
            // A '<' with no '>' after it is kept as text, together with everything after it.
            if (lt < 0 || gt < 0) {
                res.add(s.substring(i));
                break;
            }
            if (lt > i) {
                res.add(s.substring(i, lt));
            }
            res.add(s.substring(lt, gt + 1));
            i = gt + 1;
        }
        return res;
    }

    private static boolean isTag(String p) {
        return p.startsWith("<") && p.endsWith(">");
    }

    private static String tagNameOf(String tag) {
        int i = tag.startsWith("</") ? 2 : 1;
        int j = i;
        // A colon belongs to the name, so prefixed tags such as "o:p" are compared whole.
        while (j < tag.length() && (Character.isLetterOrDigit(tag.charAt(j)) || tag.charAt(j) == ':')) {
            j++;
        }
        return tag.substring(i, j).toLowerCase(Locale.ROOT);
    }
}
