package beldetia.marvin.modelling.newmd;

/**
 * Thrown when the molecular dynamics cannot be set up or a step fails.
 */
public class MDException extends Exception {

    public MDException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, e.g. a failed minimization before the dynamics start.
     */
    public MDException(String message, Throwable cause) {
        super(message, cause);
    }
}
