package beldetia.naming.n2s.lex.data;

/**
 * A word with a special role in a name that is not a structure (e.g. "H" of indicated
 * hydrogen written apart in Japanese names).
 */
public class SpecialStr extends Token {

    public SpecialStr(String name) {
        // The class marks the role; the token holds only its text.
        super(name);
    }
}
