package beldetia.marvin.modelling.mm.mmff94;

/**
 * The MMFF94 force field cannot be set up or evaluated for a molecule (e.g. an atom without an
 * MMFF94 type or missing parameters).
 */
public class MMFF94Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public MMFF94Exception(String message) {
        super(message);
    }

    /**
     * get() in MMFF94Parameters wraps a failure to read or parse the tables here and keeps it as
     * the cause.
     */
    public MMFF94Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
