package beldetia.marvin.alignment;

/**
 * An alignment that needs constraints (paired atoms, or any constraint for non-Gaussian node
 * types) was asked to run without any.
 */
public class NoConstraintException extends AlignmentException {

    private static final long serialVersionUID = 1L;

    /**
     * Always carries the same message and no cause.
     */
    public NoConstraintException() {
        super("No alignment constraint is given.");
    }
}
