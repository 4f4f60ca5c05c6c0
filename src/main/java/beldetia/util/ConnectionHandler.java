package beldetia.util;

import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC connection management and parameter storage utility.
 * 
 * Stores both JDBC parameters and connection 
 * (java.sql.Connection) object instances.
 * 
 * New connections are instantiated on demand, saved connections
 * can be discarded when not needed. 
 */
public class ConnectionHandler extends ErrorHandler {

    /**
     * Used only by finalize to report a handler dropped while still holding a connection it opened
     * itself.
     */
    private static final Logger LOGGER = Logger.getLogger(ConnectionHandler.class.getName());

    private PropertyChangeSupport propertySupport;
    private Connection con = null;

    private String url;

    private String driverName;
    private String driver;
    private String loginName;
    private String password;

    /**
     * True once connectToDatabase has opened the connection; a Connection passed in from outside
     * leaves this false, so finalize never reports it.
     */
    private boolean ownsConnection = false;
    /**
     * Final, so commitability is fixed per handler; each constructor must assign it exactly once.
     */
    private final boolean commitable;

    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    private String propertyTableName = DEFAULT_PROPERTY_TABLE;

    private boolean rememberPassword;


    /**
     * Equivalent to ConnectionHandler(false): the handler is empty and not commitable.
     */
    public ConnectionHandler(){
        this(false);
    }
    /**
     * Creates an empty instance, connection can be set
     * or new connection can be can be created with setConnected().
     */
    public ConnectionHandler(boolean isConnectionCommitable) {
        commitable = isConnectionCommitable;
        propertySupport = new PropertyChangeSupport(this);
    }
    
    /**
     * Creates an instance based on an already opened JDBC Connection.
     * On exit, the Connection is left untouched and can be
     * closed separately.
     * @param con already opened JDBC Connection
     * @param propertyTableName jchem property table within the database.
     */
    public ConnectionHandler(
            Connection con, 
            String propertyTableName
    ) {
        this(con, propertyTableName, false);
    }
    
    /**
     * Creates an instance based on an already opened JDBC Connection.
     * On exit, the Connection is left untouched and can be
     * closed separately.
     * @param con already opened JDBC Connection
     * @param propertyTableName jchem property table within the database.
     * @param isConnectionCommitable whether the connection is commitable
     */
    public ConnectionHandler(
            Connection con, 
            String propertyTableName,
            boolean isConnectionCommitable
    ) {
        // Runs before propertyTableName is assigned, because setConnection clears every JDBC
        // parameter; the reverse order would not lose the table name, but moving other assignments
        // above this call would erase them.
        setConnection(con);
        commitable = isConnectionCommitable;
        this.propertyTableName = propertyTableName;
        propertySupport = new PropertyChangeSupport(this);
    }

    /**
     * Copies the parameters of the ConnectionHandler provided.
     * @param ch ConnectionHandler of whose JDBC parameters
     * to be copied.
     */
    public ConnectionHandler(ConnectionHandler ch){
        // Keeps the source's commitable flag; use the two-argument form to change it.
        this(ch, ch.isCommitable());
    }
    
    /**
     * Copies the parameters of the ConnectionHandler provided.
     * @param ch ConnectionHandler of whose JDBC parameters
     * to be copied.
     * @param isConnectionCommitable whether the connection is commitable
     */
    public ConnectionHandler(ConnectionHandler ch, boolean isConnectionCommitable){
        // Only the JDBC parameters are copied, never the Connection, so the copy starts
        // disconnected. driverName is not copied and stays null.
        this.url = ch.url;
        this.driver = ch.driver;
        this.loginName = ch.loginName;
        this.password = ch.password;
        this.propertyTableName = ch.propertyTableName;
        this.rememberPassword = ch.rememberPassword;
        commitable = isConnectionCommitable;
        propertySupport = new PropertyChangeSupport(this);
    }
    
    /**
     * Gets an instance that encapsulates an on-demand 
     * Connection to one of several known database software
     * including Microsoft SQL Server, Oracle or Postgres.
     * The instance is in disconnected state.
     * @param dbType constant identifying the database software
     * @param host hostname
     * @param port TCP port, port numbers are known for MS SQL,
     * POSTGRES and Oracle, no port number is needed for derby
     * @param database database
     * @param username username in database
     * @param password password
     * @return A disconnected ConnectionHandler instance or
     * null if database type is unknown.
     */
    public static ConnectionHandler getInstance(
            int dbType,
            String host, 
            int port, 
            String database, 
            String username, 
            String password
    ) {
        // Each known dbType overwrites both values; an unknown one returns before they are used.
        String cDriver = "";
        String cUrl = "";


        switch (dbType) {
            case 1: {
                // A negative port means "use the default", here 1521, giving e.g.
                // "jdbc:oracle:thin:@host:1521:db".
                if (port < 0) {
                    port = 1521;
                }
                cDriver = "oracle.jdbc.OracleDriver";
                cUrl = "jdbc:oracle:thin:@" + host
                        + ":" + port + ":" + database;
                break;
            }
            case 2: {
                if (port < 0) {
                    port = 1433;
                }
                cDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                cUrl = "jdbc:sqlserver://" + host + ":" + port 
                    + ";databaseName=" + database
                    + ";SelectMethod=cursor";
                break;
            }
            case 3: {
                // The port argument is ignored for this and the following types up to case 6; the
                // host alone goes into the URL.
                cDriver = "com.mysql.jdbc.Driver";
                cUrl = "jdbc:mysql://" + host +"/" + database;
                break;
            }
            case 4: {
                cDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
                cUrl= "jdbc:odbc:" + database;
                break;
            }
            case 5: {
                cDriver = "interbase.interclient.Driver";
                cUrl = "jdbc:interbase://" + host
                        + "/" + database;
                break;
            }
            case 6: {
                cDriver = "com.ibm.db2.jcc.DB2Driver";
                cUrl = "jdbc:db2://" + host
                        + "/" + database;
                break;
            }
            case 7: {
                if (port < 0) {
                    port = 5432;
                }
                cDriver = "org.postgresql.Driver";
                cUrl = "jdbc:postgresql://" + host + ":" + port
                     + "/"+database;
                break;
            }
            case 9: {
                cDriver = "org.apache.derby.jdbc.EmbeddedDriver";
                // The host and port are ignored; ";create=true" makes the embedded database be
                // created if it does not exist yet.
                cUrl = "jdbc:derby:" + database + ";create=true";
                break;
            }
            // Type 8 and any other unlisted value land here, so the caller must handle a null
            // result.
            default: {
                return null;
            }
        }

        // The handler is returned disconnected; call connectToDatabase or setConnected(true) to
        // open it.
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(cDriver);
        ch.setUrl(cUrl);
        ch.setLoginName(username);
        ch.setPassword(password);
        return ch;
    }

    
    public String getDriverName() {
        return driverName;
    }


    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
    
    
    public String getDriver() {
        return driver;
    }


    public void setDriver(String driver) {
        this.driver = driver;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public String getLoginName() {
        return loginName;
    }


    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }


    public String getPassword() {
        return password;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    
    public String getPropertyTable(){
        return propertyTableName;
    }
    
    
    public void setPropertyTable(String propertyTableName){
        this.propertyTableName = propertyTableName;
    }

    
    public boolean getRememberPassword() {
        return rememberPassword;
    }


    /**
     * Fires a "rememberPassword" change event so listeners can react; the other setters fire no
     * events.
     */
    public void setRememberPassword(boolean rememberPassword) {
        boolean oldRememberPassword = this.rememberPassword;
        this.rememberPassword = rememberPassword;
        propertySupport.firePropertyChange("rememberPassword", oldRememberPassword, rememberPassword);
    }
    

    /**
     * Returns false on a null connection; an SQLException from isClosed is rethrown unchecked
     * instead of being treated as "not connected".
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            if (con != null && !con.isClosed()) {
                connected = true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return connected;
    }


	/**
     * @param connected If true, the Database is connected and it's Connection is available, otherwise disconnected.
	 * @throws ClassNotFoundException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws SQLException 
     */
	public void setConnected(boolean connected)
			throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Clears any earlier failure first, so after a successful call getError reports NO_ERROR.
        exception = null;
        if (connected){
        	connectToDatabase();
        } else {
        	disconnect();
        }
    }
	
	
    /**
     * Returns the internal java.sql.Connection member.
     * @return Database connection, or null if not connected
     */
    public Connection getConnection() {
        return con;
    }

    
    /**
     * Sets the internal connection member.
     * All JDBC parameters are reset.
     * @param con java.sql.Connection instance to be stored
     */
    public final void setConnection(Connection con){
        // Every JDBC parameter is cleared, so after this call isCopyable is false and
        // connectToDatabase cannot reconnect until the driver and url are set again.
        this.con = null;
        url = null;
        driverName = null;
        driver = null;
        loginName = null;
        password = null;
        // ownsConnection is left unchanged, so a handler that opened its own connection still
        // counts as its owner after one is set from outside.
        this.con = con;
    }


    /**
     * @return <code>true</code> if the connection is commitable, otherwise returns <code>false</code>.
     */
    public boolean isCommitable(){
        return commitable;
    }
    
    
    /**
     * Needs driver and url to be set; Class.forName loads the driver class so that DriverManager
     * can find it.
     */
    public void connectToDatabase() 
            throws SQLException, ClassNotFoundException {
        Class.forName(driver);
        // Sets the timeout for DriverManager globally, not just for this handler: 120 seconds.
        DriverManager.setLoginTimeout(120);
        // Any connection held before is replaced without being closed.
        con = DriverManager.getConnection(url, loginName, password);
        ownsConnection = true;
    }
    
    public void disconnect() throws SQLException {
        close();
    }
    
    /**
     * Creates connection with the stored JDBC parameters, if 
     * the JDBC parameters have been set.
     * <br> <b>Not exception safe!</b>
	 * @deprecated use {@link #connectToDatabase()} instead
     */
    @Deprecated
    public void connect_NE() {
        // Any failure is stored in exception and leaves the handler disconnected instead of
        // propagating; check getException or getError afterwards.
        try {
            connectToDatabase();
        } catch (Throwable e) {
            exception = e;
            con = null;
        }
    }
    
    
    /**
     * Closes the connection without changing its JDBC parameters
     */
    public void close() throws SQLException {
        // Calling it again is harmless, since con is null after the first close.
        if (con != null) {
            con.close();
            con = null;
        }
    }
    
    /**
     * Closes the connection without changing its JDBC parameters
     * @deprecated use {@link #close()} instead
     */
    @Deprecated
    public void close_NE(){
        try {
            close();
        } catch (Throwable e) {
            // The reference is dropped even if close failed, so the handler reports itself
            // disconnected either way.
            exception = e;
            con = null;
        }
    }
    


    /**
     * Sets parameters stored in the provided Properties instance.
     * @param settings Properties instance containing the parameters. 
     * @return true if new connection can be (re)created, false otherwise. 
     */
    public boolean loadValuesFromProperties(Properties settings) {
        ConnectionParameters params = new ConnectionParameters(settings);
        driverName = params.driverName;
        driver = params.driver;
        url = params.url;
        loginName = params.loginName;
        password = params.password;
        propertyTableName = params.propertyTableName;
        rememberPassword = params.rememberPassword;
        // The result is true only when both the driver and the url keys were present.
        return isCopyable();
    }

    
    /**
     * Stores JDBC connection parameters in the Properties provided.
     * @param settings
     */
    public void storeValuesToProperties(Properties settings) {
        ConnectionParameters params = new ConnectionParameters(this);
        params.storeValuesToProperties(settings);
    }
    
   
    @Override
    public String toString() {
        // The password is never included, so this text can go into the log written by finalize.
        return "jdbc driver: " + driver + "\n" 
                + "jdbc url: " + url + "\n"
                + "login: " + loginName + "\n"
                + "password: * undisclosed ever *\n"
                + "property table name: " + propertyTableName + "\n"
                + "connection is commitable: " + isCommitable(); 
    }

    @Override
    protected void finalize() throws Throwable {
        // Only warns and never closes the connection; an SQLException from the status check
        // propagates out of finalize.
        if (connectionShouldBeClosed()) {
            LOGGER.warning("The connection is still open in finalize()!");
            LOGGER.warning(this.toString());
        }
    }

    
    /**
     * @return <code>true</code> if the connection is opened by this ConnectionHandler 
     * and it was not closed yet, otherwise returns <code>false</code>.
     * @throws SQLException in case of failing to check the connection status
     */
    private boolean connectionShouldBeClosed() throws SQLException {
        return ownsConnection && con != null && !con.isClosed(); 
    }
    
    
    /**
     * The JDBC parameters are a prerequisite for cloning the 
     * ConnectionHandler (using the copy constructor).
     * @return true if both the driver and the url are set, false otherwise;
     */
    public boolean isCopyable() {
        // loginName and password may still be null; only driver and url are required.
        return driver != null && url != null;
    }


}
