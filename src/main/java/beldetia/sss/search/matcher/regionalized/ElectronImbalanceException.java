package beldetia.sss.search.matcher.regionalized;

/**
 * Thrown when the electrons of a region cannot be arranged to give the matched bonds.
 */
public class ElectronImbalanceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked: when thrown inside putMatch, the regionalized bond matcher's catch turns it into
     * a failed match.
     */
    public ElectronImbalanceException() {
        super();
    }

    public ElectronImbalanceException(String message) {
        super(message);
    }

    public ElectronImbalanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ElectronImbalanceException(Throwable cause) {
        super(cause);
    }
}
