package beldetia.descriptors;

/**
 * Thrown when molecular descriptor parameters (a configuration file or XML string) are missing
 * or invalid.
 */
public class MDParametersException extends RuntimeException {

    /**
     * Leaves the message and cause null.
     */
    public MDParametersException() {
    }

    public MDParametersException(String message) {
        // Unchecked, so parsing code can throw it without declaring it.
        super(message);
    }

    public MDParametersException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDParametersException(Throwable cause) {
        super(cause);
    }
}
