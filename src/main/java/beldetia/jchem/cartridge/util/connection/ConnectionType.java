package beldetia.jchem.cartridge.util.connection;

/**
 * How the Oracle database is addressed: by host, listener port and SID, by host, port and
 * service name, or by a complete JDBC URL that the user types in place of the instance name.
 */
public enum ConnectionType {
    /** jdbc:oracle:thin:@host:port:SID */
    SID,
    /** jdbc:oracle:thin:@//host:port/service */
    SERVICE_NAME,
    /** A JDBC URL given as it is. */
    URL;

    /** Whether the user has to be asked for the database host. */
    public boolean askForHost() {
        // Only URL skips the question, because host and port are part of the typed URL.
        return this != URL;
    }

    /** Whether the user has to be asked for the listener port. */
    public boolean askForPort() {
        return this != URL;
    }

    /**
     * Whether the configuration stores the generated URL instead of the host, port and
     * instance it was made of.
     */
    public boolean saveUrl() {
        // True only for URL. The other types are stored as their parts.
        return this == URL;
    }
}
