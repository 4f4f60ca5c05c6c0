package beldetia.naming.n2s;

/**
 * Thrown by the name lexer on a word it does not know.
 */
public class UnknownTokenException extends NameImportException {

    private static final long serialVersionUID = 1L;

    private final String token;

    /**
     * @param token the unknown word
     * @param lexed the text read before it
     */
    public UnknownTokenException(String token, String lexed) {
        // The context is left out when nothing was read before, e.g. "Unknown word 'xyz'".
        super("Unknown word '" + token + "'" + (lexed == null || lexed.isEmpty() ? "" : " after '" + lexed + "'"));
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
