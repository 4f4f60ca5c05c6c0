package beldetia.jchem.db;

/**
 * <code>DatabaseSearchException</code> is the basic exception class to use in <code>StructureSearch</code>.
 */
public class DatabaseSearchException extends Exception {
    public DatabaseSearchException() {
		super();
	}

    public DatabaseSearchException(String message) {
		super(message);
	}

    public DatabaseSearchException(String message, Throwable cause) {
		super(message, cause);
	}

    public DatabaseSearchException(Throwable cause) {
		super(cause);
	}

    /**
     * In contrast to Throwable.getMessage(), this method lists the messages in exception hierarchy too.
     *
     * @return
     */
    @Override
	public String getMessage() {
        // A null own message starts the text empty instead of printing "null".
        String superMessage = super.getMessage();
        StringBuilder message = new StringBuilder(superMessage == null ? "" : superMessage);
		Throwable cause = getCause();
		while (cause != null) {
			String cM = cause.getMessage();
			// A cause without a message is listed by its class name, so each level of the chain
			// still shows a line.
			message.append("\nCaused by:\n" + (cM==null ? cause.getClass().getName() : cM));
			cause = cause.getCause();
		}
		return message.toString();
	}
}
