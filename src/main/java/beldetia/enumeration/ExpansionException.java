package beldetia.enumeration;

/**
 * Thrown when a Markush structure cannot be expanded (an invalid R-group definition or
 * position variation).
 */
public class ExpansionException extends Exception {

    /**
     * Exception is Serializable; the version is fixed here explicitly.
     */
    private static final long serialVersionUID = 1L;

    public ExpansionException() {
        super();
    }

    public ExpansionException(String message) {
        super(message);
    }

    public ExpansionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpansionException(Throwable cause) {
        super(cause);
    }
}
