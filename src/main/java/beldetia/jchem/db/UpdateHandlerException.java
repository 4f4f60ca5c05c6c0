package beldetia.jchem.db;

/**
 * A general exception class to handle Exceptions during inserting / updating the molecules.
 */
public class UpdateHandlerException extends Exception {
    private static final long serialVersionUID = -8755169336283449997L;

    /**
     * Constructs an <code>UpdateHandlerException</code> with <code>null</code>
     * as its error detail message.
     */
    public UpdateHandlerException() {
    }

    /**
     * Constructs an <code>UpdateHandlerException</code> with the specified detail message.
     *
     * @param message The detail message.
     */
    public UpdateHandlerException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message The detail message (which is saved for later retrieval by
     * the {@link #getMessage()} method).
     * @param cause The cause (which is saved for later retrieval by the
     * {@link #getCause()} method).  (A <code>null</code> value is permitted, and
     * indicates that the cause is nonexistent or unknown.)
     */
    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause The cause (which is saved for later retrieval by the
     * {@link #getCause()} method).  (A <code>null</code> value is permitted, and
     * indicates that the cause is nonexistent or unknown.)
     */
    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }

    /**
     * Builds one message from the whole cause chain, so callers that only print getMessage still
     * see the root reason.
     */
    @Override
	public String getMessage() {
        // May be null when the no-argument constructor was used. String concatenation then starts
        // with "null", e.g. "null\nCaused by:\n...".
        String m = super.getMessage();
        Throwable cause = getCause();
        while (cause != null) {
            String causeMessage = cause.getMessage();
            // A cause with no message is shown by its class name, so no link of the chain is
            // printed as "null".
            m += "\nCaused by:\n" + (causeMessage == null ? cause.getClass().getName() : causeMessage);
            cause = cause.getCause();
        }
        return m;
    }
}
