package beldetia.jchem.base.storage;

import java.io.InvalidClassException;

/**
 * Thrown when the version of the object stream is incompatible with the expected version.
 */
public class IncompatibleVersionException extends RuntimeException {

    private static final long serialVersionUID = -831588384945011266L;

    /**
     * Constructs the exception with a detailed message.
     * @param message a message, usually a detailed informative message
     * @param e exception source
     */
    public IncompatibleVersionException(String message, InvalidClassException e) {
        super(message, e);
    }
}
