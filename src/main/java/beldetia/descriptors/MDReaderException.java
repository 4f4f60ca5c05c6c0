package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor reader cannot read or reset its input.
 */
public class MDReaderException extends Exception {

    /**
     * Checked, unlike MDParametersException, so every read or reset caller has to handle it.
     */
    public MDReaderException() {
        super();
    }

    public MDReaderException(String message) {
        super(message);
    }

    public MDReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDReaderException(Throwable cause) {
        super(cause);
    }
}
