package beldetia.license;

/**
 * Thrown when licence files cannot be read or verified. The error code tells the cause:
 * {@link #VERIFICATION_FAILED}, {@link #READ_ERROR}, {@link #FILE_NOT_FOUND} or
 * {@link #ALGORITHM_MISSING}.
 */
public class LicenseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The licence file content could not be parsed or verified. */
    public static final int VERIFICATION_FAILED = 1;
    /** The licence file could not be read. */
    public static final int READ_ERROR = 2;
    /** The licence file could not be opened. */
    public static final int FILE_NOT_FOUND = 3;
    /** A cryptographic algorithm needed for verification is not available. */
    public static final int ALGORITHM_MISSING = 4;

    private final int code;

    /**
     * @param code the error code
     * @param cause the underlying exception, may be null
     * @param path the licence file path, may be null
     */
    public LicenseProcessingException(int code, Exception cause, String path) {
        super(message(code, path, cause), cause);
        this.code = code;
    }

    public LicenseProcessingException(int code, Exception cause) {
        this(code, cause, null);
    }

    public LicenseProcessingException(String message) {
        super(message);
        code = VERIFICATION_FAILED;
    }

    public LicenseProcessingException(String message, Throwable cause) {
        super(message, cause);
        code = VERIFICATION_FAILED;
    }

    /** @return the error code */
    public int getCode() {
        return code;
    }

    private static String message(int code, String path, Exception cause) {
        String s;
        switch (code) {
            case READ_ERROR:
                s = "Problem reading license file";
                break;
            case FILE_NOT_FOUND:
                s = "License file not found";
                break;
            case ALGORITHM_MISSING:
                s = "Required Java cryptography algorithm is not available";
                break;
            default:
                s = "License file could not be verified";
                break;
        }
        if (path != null) {
            s += ": " + path;
        }
        if (cause != null && cause.getMessage() != null) {
            s += " (" + cause.getMessage() + ")";
        }
        return s;
    }
}
