package beldetia.struc.graphics;

import java.awt.Font;

/**
 * Reads and writes the "text" attribute of text boxes: text in a small HTML subset with the tags
 * &lt;sub&gt;, &lt;sup&gt;, &lt;b&gt;, &lt;i&gt; and &lt;br&gt; and the entities &amp;lt;,
 * &amp;gt;, &amp;amp; and &amp;nbsp;. Unknown tags are dropped.
 */
final class TextMarkup {
    /** Size factor of sub- and superscripts. */
    static final double INDEX_SCALE = 0.7;

    private TextMarkup() {
    }

    /**
     * Inserts marked up text into a document.
     * @return the position after the inserted text
     */
    static int insertMarkup(MTextDocument doc, int pos, String s) {
        int sub = 0;
        int style = Font.PLAIN;
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = s.indexOf('>', i);
            // A '<' opens a tag only when a '>' follows with at least one character between and
            // the first is a letter or '/'. Otherwise, as in "a < b" or "<3", it stays literal
            // text.
            if (c == '<' && end > i + 1 && isTagStart(s.charAt(i + 1))) {
                // The text so far is written with the attributes in force before this tag changes
                // them.
                pos = flush(doc, pos, run, sub, style);
                String tag = s.substring(i + 1, end).trim().toLowerCase();
                boolean close = tag.startsWith("/");
                // Only the first word counts, so "<br/>" and "<b class=x>" give "br" and "b", and
                // "</b>" gives "b".
                String name = (close ? tag.substring(1) : tag).split("[\\s/]")[0];
                switch (name) {
                    case "sub":
                        // Sub- and superscripts do not nest: a closing tag of either returns to
                        // the baseline.
                        sub = close ? 0 : -1;
                        break;
                    case "sup":
                        sub = close ? 0 : 1;
                        break;
                    case "b":
                        style = close ? style & ~Font.BOLD : style | Font.BOLD;
                        break;
                    case "i":
                        style = close ? style & ~Font.ITALIC : style | Font.ITALIC;
                        break;
                    case "br":
                        run.append('\n');
                        break;
                    case "p":
                        // Only a closing paragraph tag adds a newline; an opening one adds
                        // nothing.
                        if (close) {
                            run.append('\n');
                        }
                        break;
                    default:
                        break;
                }
                i = end + 1;
            } else if (c == '&') {
                int semi = s.indexOf(';', i);
                // Without a ';' the entity name is empty, so the '&' is kept literally. An unknown
                // name such as "&copy;" keeps its '&' and the rest as plain text.
                String ent = semi > i ? s.substring(i + 1, semi) : "";
                String rep = "lt".equals(ent) ? "<" : "gt".equals(ent) ? ">" : "amp".equals(ent) ? "&"
                        : "nbsp".equals(ent) ? " " : null;
                if (rep != null) {
                    run.append(rep);
                    i = semi + 1;
                } else {
                    run.append(c);
                    i++;
                }
            } else {
                run.append(c);
                i++;
            }
        }
        // The text after the last tag is written here.
        return flush(doc, pos, run, sub, style);
    }

    private static boolean isTagStart(char c) {
        return Character.isLetter(c) || c == '/';
    }

    private static int flush(MTextDocument doc, int pos, StringBuilder run, int sub, int style) {
        // An empty run inserts nothing, so adjacent tags create no empty sections.
        if (run.length() == 0) {
            return pos;
        }
        MFont f = null;
        // Bold and italic take the family and size of the document default font. Plain text keeps
        // a null font.
        if (style != Font.PLAIN) {
            MFont d = doc.getDefaultFont();
            f = new MFont(d.getFamily(), style, d.getSizeDouble());
        }
        // Plain baseline text gets null attributes. Sub- and superscripts are scaled by
        // INDEX_SCALE (0.7).
        MTextAttributes a = sub == 0 && f == null ? null
                : new MTextAttributes(0, sub, null, f, sub == 0 ? 1.0 : INDEX_SCALE, 0, 0);
        doc.insert(pos, run.toString(), a);
        pos += run.length();
        run.setLength(0);
        return pos;
    }

    /**
     * Writes a document as marked up text; colors and font families are not kept.
     */
    static String toMarkup(MTextDocument doc) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < doc.getSectionCount(); k++) {
            MTextDocument.Section sec = doc.getSection(k);
            MTextAttributes a = sec.getAttributes();
            MFont f = a.getBaseFont();
            // Closing tags are prepended so they nest in reverse order, for example
            // "<b><i><sub>x</sub></i></b>".
            String open = "", close = "";
            if (f != null && f.isBold()) {
                open += "<b>";
                close = "</b>" + close;
            }
            if (f != null && f.isItalic()) {
                open += "<i>";
                close = "</i>" + close;
            }
            if (a.getSubLevel() != 0) {
                String t = a.getSubLevel() < 0 ? "sub" : "sup";
                open += "<" + t + ">";
                close = "</" + t + ">" + close;
            }
            // "&" is escaped first so the '&' of "&lt;" and "&gt;" is not escaped again. Newlines
            // stay literal; insertMarkup reads them back as text.
            String s = sec.getString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Empty sections are skipped so no empty tag pairs are written.
            if (!s.isEmpty()) {
                sb.append(open).append(s).append(close);
            }
        }
        return sb.toString();
    }
}
