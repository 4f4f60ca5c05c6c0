package beldetia.sss.search.matcher.regionalized;

/**
 * Thrown by a {@link GenericTautomerSearchChecker} when a match breaks its rule.
 */
public class GenericTautomerSearchCheckerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked: when thrown inside putMatch, the regionalized bond matcher's catch reports the
     * pair as not matching.
     */
    public GenericTautomerSearchCheckerException() {
        super();
    }

    public GenericTautomerSearchCheckerException(String message) {
        super(message);
    }

    public GenericTautomerSearchCheckerException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericTautomerSearchCheckerException(Throwable cause) {
        super(cause);
    }
}
