package beldetia.sss.chemterm;

/**
 * Thrown when an expression needs the search hit but was evaluated without one; it must then be
 * evaluated hit by hit.
 */
public class MissingHitArgumentException extends ChemTermEvaluationException {

    /**
     * A caller that catches this can evaluate again, hit by hit, with evaluate(query, target, hit)
     * instead of rejecting the target.
     */
    private static final long serialVersionUID = 1L;

    public MissingHitArgumentException() {
        super();
    }

    public MissingHitArgumentException(String message) {
        super(message);
    }

    public MissingHitArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingHitArgumentException(Throwable cause) {
        super(cause);
    }
}
