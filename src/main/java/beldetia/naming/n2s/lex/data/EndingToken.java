package beldetia.naming.n2s.lex.data;

/**
 * A word that ends a name or a name part ("ion", "acid", "ester" ...); its value says what it
 * means, e.g. "[ION]".
 */
public class EndingToken extends Token {

    private final String value;

    public EndingToken(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        // The meaning given at construction, not the word itself.
        return value;
    }
}
