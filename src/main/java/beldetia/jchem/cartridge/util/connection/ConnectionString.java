package beldetia.jchem.cartridge.util.connection;

/**
 * Builds Oracle thin JDBC URLs from host, listener port, instance and {@link ConnectionType}.
 */
public class ConnectionString {

    /** The default Oracle listener port. */
    public static final int DEFAULT_PORT = 1521;

    private ConnectionString() {
    }

    /**
     * Returns the connection type of the given name (case does not matter); SID when the name
     * is null or empty.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static ConnectionType getConnectionType(String name) {
        if (name == null || name.trim().length() == 0) {
            return ConnectionType.SID;
        }
        // For example, " service name" becomes "SERVICE_NAME".
        String n = name.trim().toUpperCase().replace(' ', '_');
        for (ConnectionType t : ConnectionType.values()) {
            // "SERVICE" is also accepted for SERVICE_NAME.
            if (t.name().equals(n) || (t == ConnectionType.SERVICE_NAME && n.equals("SERVICE"))) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown connection type: " + name
                + " (allowed: SID, SERVICE_NAME, URL)");
    }

    /**
     * Returns the listener port as a number; the default port when it is empty. A URL
     * connection carries its port inside the URL, so its port is -1.
     *
     * @throws IllegalArgumentException if the port is not a number between 1 and 65535
     */
    public static int getPort(String port, ConnectionType type) {
        // The port argument is ignored for URL, even when it is not a number.
        if (type == ConnectionType.URL) {
            return -1;
        }
        if (port == null || port.trim().length() == 0) {
            return DEFAULT_PORT;
        }
        int p;
        try {
            p = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port number: " + port);
        }
        // The number must be within the TCP port range 1 to 65535.
        if (p < 1 || p > 65535) {
            throw new IllegalArgumentException("Invalid port number: " + port);
        }
        return p;
    }

    public static String getConnectionUrl(String host, String port, String instance, String connectionType) {
        // The type is resolved first because it decides whether the port is parsed at all.
        ConnectionType type = getConnectionType(connectionType);
        return getConnectionUrl(host, getPort(port, type), instance, type);
    }

    /**
     * Returns the JDBC URL. For {@link ConnectionType#URL} the instance holds the URL itself.
     */
    public static String getConnectionUrl(String host, int port, String instance, ConnectionType type) {
        // The type must not be null, or the switch throws NullPointerException.
        switch (type) {
        case URL:
            // Host and port are ignored here.
            return instance;
        case SERVICE_NAME:
            // For example, host dbsrv, port 1521 and instance ORCL give
            // "jdbc:oracle:thin:@//dbsrv:1521/ORCL".
            return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + instance;
        default:
            // This branch covers SID. The same values give "jdbc:oracle:thin:@dbsrv:1521:ORCL".
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
        }
    }
}
