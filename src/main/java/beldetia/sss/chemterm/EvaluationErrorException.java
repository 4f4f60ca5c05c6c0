package beldetia.sss.chemterm;

/**
 * Thrown when the evaluation of a Chemical Terms expression fails (syntax or calculation error).
 */
public class EvaluationErrorException extends ChemTermEvaluationException {

    /**
     * Used both for an expression that does not compile and for one that fails while it runs. The
     * parser exception is kept as the cause.
     */
    private static final long serialVersionUID = 1L;

    public EvaluationErrorException() {
        super();
    }

    public EvaluationErrorException(String message) {
        super(message);
    }

    public EvaluationErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvaluationErrorException(Throwable cause) {
        super(cause);
    }
}
