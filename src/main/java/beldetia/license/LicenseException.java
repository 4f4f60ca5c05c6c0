package beldetia.license;

/**
 * Thrown when a product is used without a valid licence.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String product;
    private final String environment;

    /**
     * Creates the exception for an unlicensed product; the message tells what went wrong while
     * reading the licences and where they were looked for.
     * @param product the product name
     * @param environment the licence environment of the check, may be null or empty
     */
    public LicenseException(String product, String environment) {
        super(LicenseExceptionHandler.getInstance().generateMessage(product));
        this.product = product;
        this.environment = environment;
    }

    public LicenseException(String message) {
        super(message);
        product = null;
        environment = null;
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
        product = null;
        environment = null;
    }

    public LicenseException(Throwable cause) {
        super(cause);
        product = null;
        environment = null;
    }

    /** @return the unlicensed product, or null if not known */
    public String getProduct() {
        return product;
    }

    /** @return the licence environment of the failed check, or null */
    public String getEnvironment() {
        return environment;
    }
}
