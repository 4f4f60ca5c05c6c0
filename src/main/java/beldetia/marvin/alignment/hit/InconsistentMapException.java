package beldetia.marvin.alignment.hit;

/**
 * An exception thrown if the provided hit map has some inconsistencies.
 */
public class InconsistentMapException extends RuntimeException {
/**
 * Unchecked, so callers of align need not declare it.
 */
private static final long serialVersionUID = 1L;

    public InconsistentMapException(String message) {
        super(message);
    }

}
