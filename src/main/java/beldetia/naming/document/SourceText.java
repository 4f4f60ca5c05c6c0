package beldetia.naming.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A paragraph of the text of an HTML or plain text source, with the source span of each of its
 * characters: document annotation puts its tags into the source at the places where names were
 * found in the text. Tags, comments, scripts and styles are no text; character references are
 * decoded; HTML block tags (and line breaks of plain text) end paragraphs.
 */
final class SourceText {

    /**
     * These tags end a paragraph whether they open or close, so a name is never read across them.
     */
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(
            "p", "div", "br", "li", "td", "th", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "title",
            "pre", "blockquote", "dt", "dd", "table", "ul", "ol", "body", "head", "html"));

    final String text;
    /** source index of each character */
    final int[] start;
    /** source index after each character */
    final int[] end;

    /**
     * One span per character of text. Both arrays are filled here so that flush can clear the
     * builder and list and reuse them.
     */
    private SourceText(StringBuilder text, List<int[]> spans) {
        this.text = text.toString();
        start = new int[spans.size()];
        end = new int[spans.size()];
        for (int i = 0; i < start.length; i++) {
            start[i] = spans.get(i)[0];
            end[i] = spans.get(i)[1];
        }
    }

    /** The paragraphs of a source with some non-space text. */
    static List<SourceText> paragraphs(String source, boolean html) {
        List<SourceText> res = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<int[]> spans = new ArrayList<>();
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (html && source.startsWith("<!--", i)) {
                // A comment with no closing "-->" hides the rest of the source.
                int e = source.indexOf("-->", i);
                i = e < 0 ? n : e + 3;
            } else if (html && c == '<' && i + 1 < n && (Character.isLetter(source.charAt(i + 1))
                    || source.charAt(i + 1) == '/' || source.charAt(i + 1) == '!' || source.charAt(i + 1) == '?')) {
                int gt = source.indexOf('>', i);
                // With no closing '>', the tag runs to the end of the source and i becomes n.
                gt = gt < 0 ? n - 1 : gt;
                String name = tagName(source, i);
                // A tag opens unless it is a closing tag or self-closing (e.g. "<br/>"). Only an
                // opening script or style skips its content.
                boolean opening = source.charAt(i + 1) != '/' && source.charAt(gt - 1) != '/';
                if (BLOCKS.contains(name)) {
                    flush(res, text, spans);
                }
                i = gt + 1;
                if (opening && (name.equals("script") || name.equals("style"))) {
                    // The closing tag is found regardless of case. Without one, the rest of the
                    // source is skipped.
                    int close = source.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
                    i = close < 0 ? n : close;
                }
            } else if (html && c == '&') {
                int semi = source.indexOf(';', i);
                // Up to 9 characters may stand between & and ;. For example, "&amp;" at i gives
                // '&' with the span i to i+5. An unknown or longer reference leaves the '&' as
                // plain text.
                char d = semi > i && semi - i <= 10 ? entity(source.substring(i + 1, semi)) : 0;
                if (d != 0) {
                    add(text, spans, d, i, semi + 1);
                    i = semi + 1;
                } else {
                    add(text, spans, c, i, i + 1);
                    i++;
                }
            } else if (!html && c == '\n') {
                flush(res, text, spans);
                i++;
            } else {
                // Any whitespace becomes one space, still one text character per source character,
                // so the spans stay aligned.
                add(text, spans, Character.isWhitespace(c) ? ' ' : c, i, i + 1);
                i++;
            }
        }
        flush(res, text, spans);
        return res;
    }

    private static void add(StringBuilder text, List<int[]> spans, char c, int s, int e) {
        text.append(c);
        spans.add(new int[] {s, e});
    }

    private static void flush(List<SourceText> res, StringBuilder text, List<int[]> spans) {
        // A paragraph of only whitespace is dropped, but its spans are cleared all the same.
        if (text.toString().trim().length() > 0) {
            res.add(new SourceText(text, spans));
        }
        text.setLength(0);
        spans.clear();
    }

    private static String tagName(String s, int lt) {
        int i = lt + 1;
        if (i < s.length() && s.charAt(i) == '/') {
            i++;
        }
        int j = i;
        while (j < s.length() && Character.isLetterOrDigit(s.charAt(j))) {
            j++;
        }
        // The name is lowercased to match BLOCKS. For "<!" and "<?" it is empty, so it never ends
        // a paragraph.
        return s.substring(i, j).toLowerCase(Locale.ROOT);
    }

    /** The character of a character reference (without & and ;), 0 if unknown. */
    private static char entity(String e) {
        switch (e) {
            case "amp": return '&';
            case "lt": return '<';
            case "gt": return '>';
            case "quot": return '"';
            case "apos": return '\'';
            case "nbsp": return ' ';
            default:
                try {
                    if (e.startsWith("#x") || e.startsWith("#X")) {
                        // The value is cast to char, which keeps only its low 16 bits. A result of
                        // 0 counts as unknown.
                        return (char) Integer.parseInt(e.substring(2), 16);
                    }
                    if (e.startsWith("#")) {
                        return (char) Integer.parseInt(e.substring(1));
                    }
                } catch (NumberFormatException ex) {
                    return 0;
                }
                return 0;
        }
    }
}
