package beldetia.jchem.cartridge.install;

/**
 * Ends an install, upgrade or configuration run with a given {@link InstallationStatus}.
 */
public class InstallationException extends Exception {
    private final InstallationStatus status;

    public InstallationException(InstallationStatus status) {
        // The exception message is the status description, e.g. "Cancelled by the user" for
        // USER_CANCELLED.
        super(status.getDescription());
        this.status = status;
    }

    /**
     * A specific message replaces the description; the status still decides how the run ends.
     */
    public InstallationException(String message, InstallationStatus status) {
        super(message);
        this.status = status;
    }

    public InstallationStatus getStatus() {
        return status;
    }
}
