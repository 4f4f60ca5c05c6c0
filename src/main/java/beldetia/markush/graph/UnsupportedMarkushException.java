package beldetia.markush.graph;

/**
 * Thrown when a Markush structure holds a feature that the Markush graph cannot represent.
 */
public class UnsupportedMarkushException extends Exception {

    /**
     * Fixed serial version; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedMarkushException() {
        super();
    }

    public UnsupportedMarkushException(String message) {
        super(message);
    }

    public UnsupportedMarkushException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedMarkushException(Throwable cause) {
        super(cause);
    }
}
