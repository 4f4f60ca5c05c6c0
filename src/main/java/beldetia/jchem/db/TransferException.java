package beldetia.jchem.db;

/**
 * Thrown when importing molecules into or exporting them from a structure table fails.
 */
public class TransferException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransferException() {
        super();
    }

    public TransferException(String message) {
        super(message);
    }

    /**
     * The cause is kept for getCause(), so the original failure stays visible.
     */
    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransferException(Throwable cause) {
        super(cause);
    }
}
