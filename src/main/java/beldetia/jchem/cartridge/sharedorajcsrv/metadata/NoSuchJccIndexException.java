package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * An exception indicating that a Jcc index could not be found in the database.
 */
public class NoSuchJccIndexException extends Exception {

    public NoSuchJccIndexException() {
        super();
    }

    /**
     * Message names the index that could not be found.
     */
    public NoSuchJccIndexException(String message) {
        super(message);
    }
}
