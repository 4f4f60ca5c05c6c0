package beldetia.sss.search.options.converter;

/**
 * Thrown when the text value of a search option is not valid.
 */
public class UnknownValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownValueException() {
        super();
    }

    public UnknownValueException(String value) {
        // The message shows the text as given, untrimmed.
        super("Unknown option value: " + value);
    }

    public UnknownValueException(String value, Throwable cause) {
        super("Unknown option value: " + value, cause);
    }

    public UnknownValueException(Throwable cause) {
        super(cause);
    }
}
