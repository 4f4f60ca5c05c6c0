package beldetia.util;

/**
 * A RuntimeException that wraps exceptions thrown by suppliers.
 */
public class SupplierException extends RuntimeException {

    /**
     * The original exception stays reachable through getCause().
     */
    public SupplierException(Exception cause) {
        super(cause);
    }
}
