package beldetia.marvin.util.codeassist;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The document of the Chemical Terms editor. It colours the expression as it is typed: functions and
 * plug-in functions, constants (with the constant prefix, such as {@code #}), macros, keywords, quoted
 * strings and numbers; and, following the caret, it highlights the parenthesis matching the one next to
 * the caret.
 */
public class ChemTermDocument extends DefaultStyledDocument implements CaretListener {

    private static final long serialVersionUID = 1L;

    static final Color FUNCTION = new Color(0, 0, 170);
    static final Color CONSTANT = new Color(0, 110, 0);
    static final Color MACRO = new Color(130, 0, 130);
    static final Color STRING = new Color(150, 80, 0);
    static final Color NUMBER = new Color(0, 120, 120);
    static final Color MATCH = new Color(200, 230, 255);

    private final CodeAssistDataProvider provider;
    private final String prefix;
    /**
     * The size is applied to the whole text on every recolour.
     */
    private int fontSize = 12;
    /**
     * These are the offsets of the highlighted parenthesis pair, or -1 when there is none.
     */
    private int matchA = -1;
    private int matchB = -1;

    /**
     * @param provider the names to colour
     * @param prefix the prefix of constant names, or null
     */
    public ChemTermDocument(CodeAssistDataProvider provider, String prefix) {
        this.provider = provider;
        this.prefix = prefix;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Every insertion and removal recolours the whole text, so the cost grows with the text
        // length.
        super.insertString(offs, str, a);
        recolor();
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        recolor();
    }

    public int getFontSize() {
        return fontSize;
    }

    /** Sets the size of the whole text. */
    public void setFontSize(int size) {
        fontSize = size;
        recolor();
    }

    /** The style of each word of the expression. */
    private Map<String, Color> names() {
        // Rebuilt on every recolour, so changes in the provider show at the next edit. A later
        // item with the same name overrides an earlier one.
        Map<String, Color> m = new HashMap<>();
        for (Iterator<Completable> it = provider.getItemIterator(); it.hasNext();) {
            Completable c = it.next();
            // Constants and user-defined macros get their own colours. Every other item type is
            // coloured as a function.
            switch (c.getType()) {
                case CONSTANT: m.put(c.getName(), CONSTANT); break;
                case USER_DEFINED: m.put(c.getName(), MACRO); break;
                default: m.put(c.getName(), FUNCTION); break;
            }
        }
        return m;
    }

    private Set<String> keywords() {
        Set<String> s = new HashSet<>();
        for (Iterator<String> it = provider.getKeywordIterator(); it.hasNext();) {
            s.add(it.next());
        }
        return s;
    }

    /** Colours the whole text again. */
    private void recolor() {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException e) {
            return;
        }
        SimpleAttributeSet plain = new SimpleAttributeSet();
        StyleConstants.setFontSize(plain, fontSize);
        // Replacing all attributes first drops old colours and the parenthesis background. Styles
        // are then added on top of this.
        setCharacterAttributes(0, text.length(), plain, true);
        Map<String, Color> names = names();
        Set<String> keywords = keywords();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (c == '"' || c == '\'') {
                // An unterminated quote runs to the end of the text.
                while (j < text.length() && text.charAt(j) != c) {
                    j++;
                }
                // The closing quote is included. For 'a' at offset 0, the loop stops at 2 and the
                // string spans 0 to 3.
                j = Math.min(j + 1, text.length());
                style(i, j, STRING, false);
            } else if (Character.isDigit(c)) {
                // Digits and dots form one number, so "1.2.3" is coloured whole. A leading dot
                // does not start a number.
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                style(i, j, NUMBER, false);
            } else if (Character.isLetter(c) || c == '_' || (prefix != null && text.startsWith(prefix, i))) {
                if (prefix != null && text.startsWith(prefix, i)) {
                    j = i + prefix.length();
                }
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
                    j++;
                }
                String w = text.substring(i, j);
                String bare = prefix != null && w.startsWith(prefix) ? w.substring(prefix.length()) : w;
                // The full word is looked up first, then the word without the prefix. "#pi" thus
                // finds a constant listed as "pi".
                Color col = names.containsKey(w) ? names.get(w) : names.get(bare);
                if (col != null) {
                    // Functions and keywords are bold. Keywords keep the default colour.
                    style(i, j, col, col == FUNCTION);
                } else if (keywords.contains(w)) {
                    style(i, j, null, true);
                }
            }
            // Characters outside these classes (operators, spaces, parentheses) advance by one,
            // since j starts at i + 1.
            i = j;
        }
        // The reset above cleared the highlight, so it is drawn again. Offsets from before the
        // edit may now point to other characters.
        highlightMatch();
    }

    private void style(int from, int to, Color c, boolean bold) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        if (c != null) {
            StyleConstants.setForeground(s, c);
        }
        StyleConstants.setBold(s, bold);
        setCharacterAttributes(from, to - from, s, false);
    }

    /** Highlights the parenthesis pair at the caret. */
    @Override
    public void caretUpdate(CaretEvent e) {
        int dot = e.getDot();
        // The caret offset is taken now and the work is deferred. Swing does not allow attribute
        // changes while the document notifies its listeners, and the deferral also lets the edit's
        // recolour finish first.
        SwingUtilities.invokeLater(() -> {
            clearMatch();
            findMatch(dot);
            highlightMatch();
        });
    }

    private void clearMatch() {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setBackground(s, Color.white);
        for (int p : new int[] {matchA, matchB}) {
            // The text may have shrunk since the pair was highlighted.
            if (p >= 0 && p < getLength()) {
                setCharacterAttributes(p, 1, s, false);
            }
        }
        matchA = -1;
        matchB = -1;
    }

    private void highlightMatch() {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setBackground(s, MATCH);
        if (matchA >= 0 && matchB >= 0 && matchB < getLength()) {
            setCharacterAttributes(matchA, 1, s, false);
            setCharacterAttributes(matchB, 1, s, false);
        }
    }

    /** Finds the parenthesis matching the one just before or at the caret. */
    void findMatch(int dot) {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException ex) {
            return;
        }
        // The parenthesis just before the caret takes precedence over the one at the caret. In
        // "f(x)" with the caret at 4, p is 3.
        int p = dot > 0 && dot <= text.length() && isParen(text.charAt(dot - 1)) ? dot - 1
              : dot < text.length() && isParen(text.charAt(dot)) ? dot : -1;
        if (p < 0) {
            return;
        }
        // An unmatched parenthesis gets no highlight.
        int q = matching(text, p);
        if (q >= 0) {
            matchA = p;
            matchB = q;
        }
    }

    private static boolean isParen(char c) {
        return c == '(' || c == ')';
    }

    /** The index of the parenthesis matching the one at {@code p}, or -1. */
    static int matching(String text, int p) {
        // Scans forward from "(" and backward from ")". The start counts as depth 1. In "(a(b))"
        // from 0, depth goes 1, 1, 2, 2, 1, 0, giving 5.
        int dir = text.charAt(p) == '(' ? 1 : -1;
        int depth = 0;
        for (int i = p; i >= 0 && i < text.length(); i += dir) {
            char c = text.charAt(i);
            if (c == '(') {
                depth += dir;
            } else if (c == ')') {
                depth -= dir;
            }
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
