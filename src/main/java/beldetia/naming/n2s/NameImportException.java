package beldetia.naming.n2s;

/**
 * Thrown by the name lexer and parser when a name breaks the rules of nomenclature.
 */
public class NameImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NameImportException(String message) {
        super(message);
    }

    public NameImportException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The name was understood, but the structure it stands for could not be built. */
    public static class Failure extends NameImportException {

        private static final long serialVersionUID = 1L;

        public Failure(Throwable cause) {
            // The message copies the cause's message and shows "null" when the cause has none.
            super("Structure cannot be built: " + cause.getMessage(), cause);
        }
    }
}
