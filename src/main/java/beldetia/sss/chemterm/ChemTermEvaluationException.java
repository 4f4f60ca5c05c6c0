package beldetia.sss.chemterm;

/**
 * Thrown when a Chemical Terms expression cannot be evaluated.
 */
public class ChemTermEvaluationException extends Exception {

    /**
     * Subclasses separate a failed evaluation (EvaluationErrorException) from one that can only
     * run with the hit (MissingHitArgumentException).
     */
    private static final long serialVersionUID = 1L;

    public ChemTermEvaluationException() {
        super();
    }

    public ChemTermEvaluationException(String message) {
        super(message);
    }

    public ChemTermEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChemTermEvaluationException(Throwable cause) {
        super(cause);
    }
}
