package beldetia.marvin.alignment;

/**
 * The exception thrown if the molecular alignment failed.
 */
public class OptimizationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Constructor for Throwable classes.
     * @param t
     */
    public OptimizationException(Throwable t) {
        super(t);
    }

    /**
     * Constructor for message.
     * @param message
     */
    public OptimizationException(String message) {
        super(message);
    }
}
