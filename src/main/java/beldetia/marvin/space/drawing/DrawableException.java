package beldetia.marvin.space.drawing;

/**
 * Thrown when a drawable (sphere, cylinder, wire, transform) cannot be created or drawn, e.g. when
 * the drawable factory has not been initialised with a graphics context.
 */
public class DrawableException extends Exception {

    /**
     * The constructors match those of Exception, so a message, a cause, both or neither can be
     * kept.
     */
    public DrawableException() {
    }

    public DrawableException(String message) {
        super(message);
    }

    public DrawableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DrawableException(Throwable cause) {
        super(cause);
    }
}
