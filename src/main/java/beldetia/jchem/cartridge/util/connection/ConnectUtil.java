/*
 * Opens Oracle JDBC connections from either a ready URL or from host, port, instance and
 * connection-type values. The two detail overloads resolve the type and port through
 * ConnectionString, build a URL, and delegate to the URL overload. That overload loads the driver,
 * connects, and turns off auto-commit, so callers must commit or roll back themselves. main is a
 * manual connection check.
 */
package beldetia.jchem.cartridge.util.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectUtil {
    public final static String DRIVER_NAME = "oracle.jdbc.OracleDriver";

    private static Logger logger = Logger.getLogger(ConnectUtil.class.getName());

    /**
     * @param connectionType name of the connection type, such as SID
     */
    public static Connection getConnection(String host, String port,
					   String instance, String login,
					   String password, String connectionType) throws SQLException {
	// The type name is resolved first because the port conversion takes the resolved type as
	// input.
	ConnectionType cType = ConnectionString.getConnectionType(connectionType);
	return getConnection(host, ConnectionString.getPort(port, cType), instance, login,
			     password, cType);
    }

    public static Connection getConnection(String host, int port,
					   String instance, String login, String password,
					   ConnectionType connectionType) throws SQLException {
	return getConnection(ConnectionString.getConnectionUrl(host, port, instance,
							       connectionType), login, password);
    }

    /**
     * Loads the Oracle driver and opens a connection with auto-commit disabled.
     *
     * @param url JDBC url
     * @param login JDBC login
     * @param password JDBC password
     * @return the corresponding JDBC connection
     * @throws SQLException in case of SQL error
     */
    public static Connection getConnection(String url, String login, String password) throws SQLException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Loading driver class " + DRIVER_NAME);
            }
            // Loading the class registers the driver with DriverManager. If the class is absent,
            // the ClassNotFoundException reaches the Throwable catch below.
            Class.forName(DRIVER_NAME);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Connecting with url: " + url + " as " + login);
            }
            Connection conn = DriverManager.getConnection(url, login, password);
            // With auto-commit off, work done on this connection stays uncommitted until the
            // caller commits.
            conn.setAutoCommit(false);
            return conn;

        }
        catch (SQLException sqleException) {
            // SQLExceptions pass through unchanged. Any other Throwable, such as a class-loading
            // error, is wrapped in a RuntimeException, so the method declares only SQLException.
            throw sqleException;
        }
        catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }


    /**
     * Tries one connection to a local instance and prints either a success line or the stack trace
     * on stderr.
     */
    public static void main(String[] args) {
        try {
            ConnectUtil.getConnection("localhost", 1521, "mydb",
                                      "sampleuser_main", "<password>", ConnectionType.SID);
            System.err.println("got connection");
        } catch (Throwable tbl) {
            tbl.printStackTrace();
        }

    }
}
