package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in the requested format. It may carry the index of
 * the molecule that failed in a multi-molecule export (-1 when unknown).
 */
public class MolExportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setMolIndex is called, because no constructor sets it.
     */
    private int molIndex = -1;

    public MolExportException() {
    }

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }

    public MolExportException(Throwable cause) {
        super(cause);
    }

    /** @return the 0-based index of the failing molecule, or -1 when unknown */
    public int getMolIndex() {
        return molIndex;
    }

    /**
     * The index is 0-based, and -1 means unknown.
     */
    public void setMolIndex(int index) {
        molIndex = index;
    }
}
