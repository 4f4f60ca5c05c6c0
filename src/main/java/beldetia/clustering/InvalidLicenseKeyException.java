package beldetia.clustering;

/**
 * Thrown when the licence of the clustering tools refuses an operation.
 */
public class InvalidLicenseKeyException extends Exception {

    /**
     * Fixed so that serialized instances stay readable as long as the fields stay as they are.
     */
    private static final long serialVersionUID = 1L;

    public InvalidLicenseKeyException() {
    }

    public InvalidLicenseKeyException(String message) {
        super(message);
    }

    public InvalidLicenseKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseKeyException(Throwable cause) {
        super(cause);
    }
}
