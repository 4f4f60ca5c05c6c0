package beldetia.reaction;

/**
 * Thrown when a reaction is invalid or cannot be performed on the given reactants.
 */
public class ReactionException extends RxnException {

    private static final long serialVersionUID = 1L;

    public ReactionException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays with this exception.
     */
    public ReactionException(String msg, Throwable exc) {
        super(msg, exc);
    }

    public ReactionException(Throwable exc) {
        super(exc);
    }
}
