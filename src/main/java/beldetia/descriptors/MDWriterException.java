package beldetia.descriptors;

/**
 * Thrown when molecular descriptors cannot be written to their file or table.
 */
public class MDWriterException extends Exception {

    /**
     * Held fixed so the serialized form stays readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every put and close caller has to handle it.
     */
    public MDWriterException() {
        super();
    }

    public MDWriterException(String message) {
        super(message);
    }

    public MDWriterException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDWriterException(Throwable cause) {
        super(cause);
    }
}
