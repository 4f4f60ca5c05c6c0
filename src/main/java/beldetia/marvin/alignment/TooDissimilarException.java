package beldetia.marvin.alignment;

/**
 * No starting orientation gave an alignment: the molecules are too dissimilar.
 */
public class TooDissimilarException extends AlignmentException {

    private static final long serialVersionUID = 1L;

    /**
     * Always carries the same message and no cause.
     */
    public TooDissimilarException() {
        super("The molecules are too dissimilar to align.");
    }
}
