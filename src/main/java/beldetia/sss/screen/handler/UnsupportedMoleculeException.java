package beldetia.sss.screen.handler;

/**
 * Thrown when no screen descriptor can be made of a structure.
 */
public class UnsupportedMoleculeException extends Exception {

    /**
     * An explicit serial version keeps the serialized form stable; the class adds no fields of its
     * own.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedMoleculeException() {
        super();
    }

    public UnsupportedMoleculeException(String message) {
        super(message);
    }

    public UnsupportedMoleculeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedMoleculeException(Throwable cause) {
        super(cause);
    }
}
