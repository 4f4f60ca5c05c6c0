package beldetia.jchem.cartridge.servlets.indexing;

/**
 * Ends a domain index operation, e.g. when errors whose report was deferred are raised at the
 * end of indexing.
 */
public class IndexingException extends Exception {

    /**
     * For errors that have no underlying cause.
     */
    public IndexingException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that ended the operation.
     */
    public IndexingException(String message, Throwable cause) {
        super(message, cause);
    }
}
