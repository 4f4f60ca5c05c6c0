package beldetia.jep;

/**
 * A {@link MolCondition} could not be set up or checked.
 */
public class ConditionException extends Exception {

    public ConditionException() {
        super();
    }

    public ConditionException(String message) {
        super(message);
    }

    public ConditionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConditionException(Throwable cause) {
        super(cause);
    }
}
