package beldetia.util;

/**
 * Thrown when the command line arguments are malformed: a required option is missing or an option
 * lacks its values.
 */
public class ArgumentException extends Exception {

    /**
     * Exceptions are Serializable; the fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public ArgumentException() {
    }

    public ArgumentException(String message) {
        super(message);
    }

    public ArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArgumentException(Throwable cause) {
        super(cause);
    }
}
