package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;

/**
 * A bracketed part of a name with the tokens inside it.
 */
public class BracketToken extends Token {

    public final ArrayList<Token> inside;
    private final char open;
    private final char close;
    private final boolean closed;

    /**
     * @param closed false if the name ended before the closing bracket
     */
    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed) {
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
        StringBuilder sb = new StringBuilder().append(open);
        for (Token t : inside) {
            // Locant lists add their text form, other tokens their name.
            sb.append(t instanceof LocantList ? t.toString() : t.getName());
        }
        // An unclosed bracket leaves the closing character off, so the name shows the text as
        // read.
        if (closed) {
            sb.append(close);
        }
        this.name = sb.toString();
    }

    public boolean isClosed() {
        return closed;
    }

    /** The locant list inside, if the brackets hold one list only (e.g. "(1+)"), else null. */
    public LocantList toNumbering() {
        if (inside.size() == 1 && inside.get(0) instanceof LocantList) {
            LocantList l = (LocantList) inside.get(0);
            // The list inside is marked with these brackets and returned itself, not a copy.
            l.setBrackets(open, close);
            return l;
        }
        return null;
    }
}
