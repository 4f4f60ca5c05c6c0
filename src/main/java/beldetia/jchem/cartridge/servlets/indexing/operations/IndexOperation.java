package beldetia.jchem.cartridge.servlets.indexing.operations;

/**
 * A step of domain index maintenance whose progress Oracle can show (v$session_longops).
 */
public interface IndexOperation {

    /** The name shown for the operation. */
    String getOpName();

    /** The units of work done so far. */
    int getSofar();

    /** The units of work of the whole operation. */
    int getTotalWork() throws Exception;

    /** How often (ms) the progress is to be reported; 0 for the default. */
    long getProgressRefreshPeriod();

    /**
     * Does the operation's work; getSofar and getTotalWork describe the progress of this call.
     */
    void execute() throws Exception;
}
