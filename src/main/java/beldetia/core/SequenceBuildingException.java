package beldetia.core;

/**
 * Thrown when a residue sequence cannot be built, typically because of a residue code missing
 * from the dictionary; the offending code is then the error key.
 * <p>
 * Unchecked, so that callers that validated their input beforehand need not declare it.
 */
public class SequenceBuildingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorKey;

    public SequenceBuildingException(String message) {
        // The cast selects the errorKey constructor. A bare null would be ambiguous with the
        // Throwable overload.
        this(message, (String) null);
    }

    /**
     * @param message the detail message
     * @param errorKey the input part that caused the error, e.g. an unknown residue code
     */
    public SequenceBuildingException(String message, String errorKey) {
        super(message);
        this.errorKey = errorKey;
    }

    public SequenceBuildingException(String message, Throwable cause) {
        super(message, cause);
        // Constructors that take a cause carry no error key, so getErrorKey returns null for them.
        this.errorKey = null;
    }

    public SequenceBuildingException(Throwable cause) {
        super(cause);
        this.errorKey = null;
    }

    /** Returns the input part that caused the error, or null. */
    public String getErrorKey() {
        return errorKey;
    }
}
