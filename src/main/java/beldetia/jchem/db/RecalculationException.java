package beldetia.jchem.db;

/**
 * An exception whose message also includes the messages of its causes.
 */
public class RecalculationException extends Exception {
    private static final long serialVersionUID = -2767058042924323545L;

    public RecalculationException() {
    }
    
    public RecalculationException(String s) {
        super(s);
    }

    /**
     * Returns the detail message of this exception, followed by the messages of all causes.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();

        // Walks the cause chain all the way down; a cause with no message adds its class name in
        // its place.
        for(Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            String cM = cause.getMessage();
            // If the exception's own message is null, the result starts with the text "null".
            message += "\nCaused by:\n" + (cM == null ? cause.getClass().getName() : cM);
        }

        return message;
    }
}
