package beldetia.marvin.modelling.mm;

/**
 * The common substructure mapping given to a mapped force field contradicts the molecules
 * (e.g. maps atoms of different elements or breaks the connectivity).
 */
public class InconsistentMCSException extends RuntimeException {

    /**
     * The exception is Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so constructors such as MappedFF's can throw it without declaring it.
     */
    public InconsistentMCSException(String message) {
        super(message);
    }

    public InconsistentMCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
