package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Base for per-record search failures that a worker can either rethrow or turn into an error
 * record and continue.
 */
public abstract class HitException extends Exception {
    public HitException(String msg) {
        super(msg);
    }
    
    /**
     * Creates an error record so the errors can be reported later.
     * 
     * @param partialResultMessage short message e.g. the parsing message 
     * @param cdId the record id where the error occured 
     * @throws Exception
     */
    public abstract void createErrorRecord(String partialResultMessage, int cdId) throws Exception;
}
