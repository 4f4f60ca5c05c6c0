package beldetia.naming;

/**
 * Thrown when a text is not a complete name but may be the beginning of one (e.g. the first
 * words of a multi-word name, or a name cut at an open bracket). Text mining uses it to read on.
 */
public class NamePrefixException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The token the prefix ended on, if any. */
    public final Object token;

    private final String prefix;

    /**
     * Without a token. The prefix did not end on a particular token, and the public token field
     * stays null.
     */
    public NamePrefixException(String prefix) {
        this(prefix, null);
    }

    public NamePrefixException(String prefix, Object token) {
        // The message carries the prefix after "Name prefix: ", and getPrefix gives the bare text.
        super("Name prefix: " + prefix);
        this.prefix = prefix;
        this.token = token;
    }

    /** The text that may begin a name. */
    public String getPrefix() {
        return prefix;
    }
}
