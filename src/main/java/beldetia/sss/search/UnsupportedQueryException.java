package beldetia.sss.search;

/**
 * Thrown when a query (or a query feature in combination with the search options) cannot be
 * handled by the search.
 */
public class UnsupportedQueryException extends RuntimeException {

    /**
     * The exception is unchecked, so callers need not declare it. The fixed serial version keeps
     * serialized instances compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedQueryException() {
        super();
    }

    public UnsupportedQueryException(String message) {
        super(message);
    }

    public UnsupportedQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedQueryException(Throwable cause) {
        super(cause);
    }
}
