package beldetia.marvin.io.formats.inchi.importservices;

/**
 * Failure of an InChI import service itself (not of the InChI it was given).
 */
public class InchiServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * IInchiImportService#readMol uses this, not IOException, when the service itself must not be
     * used again.
     */
    public InchiServiceException() {
    }

    public InchiServiceException(String message) {
        super(message);
    }

    public InchiServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public InchiServiceException(Throwable cause) {
        super(cause);
    }
}
