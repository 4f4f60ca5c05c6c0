package beldetia.descriptors;

/**
 * Thrown when two descriptors cannot be compared (their data do not fit each other).
 */
public class SimilarityException extends Exception {

    /**
     * Fixed, so the serialized form stays readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public SimilarityException() {
        super();
    }

    public SimilarityException(String message) {
        super(message);
    }

    public SimilarityException(String message, Throwable cause) {
        super(message, cause);
    }

    public SimilarityException(Throwable cause) {
        super(cause);
    }
}
