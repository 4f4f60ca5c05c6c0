package beldetia.metabolism;

/**
 * Thrown when the metabolite enumeration gets invalid input (a missing or invalid identifier,
 * an unknown biotransformation, structures that do not match).
 */
public class MetabolizerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetabolizerException(String msg) {
        super(msg);
    }

    /**
     * The cause is kept, so its stack trace shows along with this exception.
     */
    public MetabolizerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
