package beldetia.marvin.modelling.md;

/**
 * Thrown when the molecular dynamics of the calculator plugin cannot be set up or a step fails.
 */
public class MDException extends Exception {

    public MDException(String message) {
        super(message);
    }

    /**
     * Wraps a failure of the underlying dynamics and keeps it as the cause.
     */
    public MDException(String message, Throwable cause) {
        super(message, cause);
    }
}
