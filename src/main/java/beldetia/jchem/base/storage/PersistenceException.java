package beldetia.jchem.base.storage;

/**
 * Thrown when the structure storage (a structure table, its cache or a file collection) cannot be read or written.
 */
public class PersistenceException extends Exception {

    /**
     * A fixed serial version keeps earlier serialized instances readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
