/*
 * Serves database connections from data sources cached per login. The login and password come from
 * the caller's user info or from the configured default account. Requests pass through
 * getConnectionHandlerUc, which picks one of three sources: the default account, a password
 * remembered in userPasswords, or a newly supplied password that is first proved with a direct
 * DriverManager connection. getConnectionHandlerFromCache then creates the login's data source on
 * first use, stores it in userConnPoolMap, and wraps a connection with auto-commit off in a
 * ConnectionHandler. Callers give connections back through close or closeFix, which clear the
 * Oracle module info; the reset, purge and reinitialize methods act on all cached data sources or
 * on one login's.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.ExUserInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.connection.ConnectionType;
import beldetia.jchem.cartridge.util.cpool.JCartDataSource;
import beldetia.jchem.cartridge.util.cpool.Ora9iDataSource;
import beldetia.jchem.cartridge.util.cpool.OracleDataSource;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringConverter;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out database connections taken from per-user cached connection pools.
 */
public class JccConnectionManager {

    private static Logger logger = Logger.getLogger(JccConnectionManager.class.getName());

	/**
	 * Separate logger, so password-setting events can be switched on apart from the class logger;
	 * only login names are written to it, never passwords.
	 */
	private static final Logger setPwLogger = Logger.getLogger("beldetia.jchem.cartridge.setPw");

    /**
     * Gates setSqlTrace: session SQL tracing is switched only while this logger is at FINEST.
     */
    private static final Logger sqlLogger = Logger.getLogger("x.beldetia.jchem.cartridge.sqlLogger");

    /**
     * Last accepted password for each login, keyed by the upper-cased login. A request without a
     * password reuses it, and a request with a different password triggers revalidation.
     */
    private Hashtable<String, String> userPasswords = new Hashtable<String, String>();

	/*
	 * Connection pools keyed by the upper-cased login.
	 */
	private Hashtable<String, JCartDataSource> userConnPoolMap = new Hashtable<String, JCartDataSource>();

	/**
	 * Created eagerly; all pool and password state lives in this one instance's fields, so every
	 * caller shares it.
	 */
	private static JccConnectionManager instance = new JccConnectionManager();

	private JccConnectionManager() {}
	
	public static JccConnectionManager getInstance() {
		return instance;
	}

    public void closeFix(ConnectionHandler ch) throws SQLException {
        closeFix(ch.getConnection());
    }

    public void close(ConnectionHandler ch) throws SQLException {
        close(ch.getConnection());
    }

    /**
     * Connections are handed out with auto-commit off, so uncommitted work is rolled back here
     * first; the finally block still closes the connection if the rollback throws.
     */
    public void closeFix(Connection conn) throws SQLException {
        if(conn == null)
            return;
        try {
            conn.rollback();
        } finally {
            close(conn);
        }
    }

    /**
     * Clears the application info of the connection, then closes it.
     */
    public void close(Connection conn)  throws SQLException {
        if(conn == null)
            return;
        try {
            // Null module and action clear the tag set when the connection was handed out, so the
            // session stops reporting its last caller; the finally block closes the connection
            // even if this fails.
            setApplicationInfo(conn, new ModuleInfo(null, null));

        } finally{
            conn.close();
        }
    }

    /*
	 * SQLException may be thrown also not from the JDBC Interface but from the database if it turns out that incoming
	 * credentials are wrong.
	 */
    public Connection getConnection(UserInfo userInfo, ModuleInfo moduleInfo) throws SQLException {
        Connection conn = getConnection(userInfo);

        // Tags the session with the caller's module and action through DBMS_APPLICATION_INFO,
        // unless that is switched off in configuration.
        setApplicationInfo(conn, moduleInfo);
        return conn;
    }
    
    private Connection getConnection(UserInfo userInfo) throws SQLException {
        // Name and password are both passed through StringConverter.megfejt before they are used.
        String login = StringConverter.megfejt(userInfo.getUserName());
        String password = StringConverter.megfejt(userInfo.getPassword());
        
        return getConnectionHandler(login, password).getConnection();
    }
 
    /**
     * Upper-casing makes pool and password lookups case-insensitive. SQLException passes through
     * unchanged, while IOException and other failures, including a NullPointerException from a
     * null login, are wrapped in RuntimeException.
     */
    private ConnectionHandler getConnectionHandler(String login, String password) throws SQLException {
        try {
            return this.getConnectionHandlerUc(login.toUpperCase(), password, null);
        }catch(SQLException sqlException){
            throw sqlException;
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Expects an upper-cased login. A null login uses the configured default account. A login
	 * without a password reuses the remembered password, or falls back to the default account when
	 * none is remembered. A login with a new or different password is validated by a direct
	 * connection and the optional extra check, pushed into the existing data source, and
	 * remembered. A null handler from the default path becomes JccSecurityException in
	 * checkFailNoCredentials.
	 */
	private ConnectionHandler getConnectionHandlerUc(String login, String password, Callable <Object> xValidation) throws IOException, SQLException {
		if(logger.isLoggable(Level.FINE)) logger.fine("login=" + login + ", xValidation=" + xValidation);
		ConnectionHandler connectionHandler;
		if(login == null) {
			connectionHandler = getDefaultConnectionHandler();
		} else { // if login != null

			// Rejects logins missing from allowed.to.specify.credentials before any password
			// handling; when that property is unset, every login passes.
			checkAllowedToChange(login);

			if(password == null) {

				// With password.always.required set, a bare login is refused instead of being
				// served with a remembered or default password.
				if(isPasswordAlwaysRequired())
					throw new JccSecurityException("Requests must include password");
				
				String cachedPwd = userPasswords.get(login);

				if(cachedPwd == null) {
					if(logger.isLoggable(Level.FINEST)) logger.finest("cached password is null, getting default connection");
					connectionHandler = getDefaultConnectionHandler();
				} else {
					if(logger.isLoggable(Level.FINEST)) logger.finest("cached password is not null, getting connection, login=" + login);
					connectionHandler = getConnectionHandlerFromCache(login, cachedPwd);
					connectionHandler.setPassword(cachedPwd);
				}
			} else { // password != null; argument password is not null
				String cachedPwd = userPasswords.get(login);
				// Validation runs only when the password is new for this login or differs from the
				// remembered one, so repeated calls with the same password skip the extra database
				// round trip.
				if(cachedPwd == null || !cachedPwd.equals(password)) {
					validateCredentials(login, password);
					xValidate(xValidation);
					// A data source already cached for this login was built with the old password,
					// so it is handed the new one through resetPassword before the new password is
					// remembered.
					if(getOraCache(login) != null) {
						JCartDataSource oraCache = getOraCache(login);
						if(oraCache != null)
							oraCache.resetPassword(password);
					}
					// Stored only after every check passed; a failed check throws before this line
					// and leaves the previous password in place.
					userPasswords.put(login, password);
					if(setPwLogger.isLoggable(Level.FINE)) setPwLogger.fine("Password set for " + login);
				}
				if(logger.isLoggable(Level.FINEST)) logger.finest("password param is not null, getting connection, login=" + login);
				connectionHandler = getConnectionHandlerFromCache(login, password);
			}
		}
		if(logger.isLoggable(Level.FINEST)) logger.finest("connection=" + connectionHandler);

		return checkFailNoCredentials(connectionHandler, login);
	}

	/**
	 * A null handler means no login was given and no default login is configured; the message
	 * tells the administrator which setting or call supplies credentials.
	 */
	private ConnectionHandler checkFailNoCredentials(ConnectionHandler connection, String login) throws JccSecurityException {
		if(connection == null)
			throw new JccSecurityException("Missing credential(s) for " + login + ". Either jchem_core_pkg.use_password("
					+ "...) must be called or oracle.server.login must be set. (See "
					+ "https://docs.beldetia.com/display/jchemcartridge/Installation+and+administration+of+JChem+Cartridge+for+Oracle"
					+ "#InstallationandadministrationofJChemCartridgeforOracle-jcserver_dbaccess_credentials)");
		return connection;
	}

    /**
     * Runs the caller's extra check unless skip.conn.config.sanity.check is true. Any exception
     * from the check is wrapped in RuntimeException, so an IOException here can only come from
     * reading the configuration.
     */
    private void xValidate(final Callable<Object> xValidatation) throws IOException {
        if(xValidatation == null)
            return;
        JccConfig config = JccConfig.getInstance();
        if(config.getBoolean("skip.conn.config.sanity.check", false))
            return;
        try {
            xValidatation.call();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Proves login and password by opening a fresh connection outside any pool and running a
	 * trivial query; a wrong password fails inside createConnectionByDriverManager as
	 * JccSecurityException. The nested finally blocks close result set, statement and connection
	 * in reverse order, even on failure.
	 */
	private void validateCredentials(String login, String password) throws SQLException, IOException {
        Connection c = createConnectionByDriverManager(login, password);
        try {
	        Statement stmt = c.createStatement();
	        try {
	            ResultSet rs = stmt.executeQuery("select sysdate from dual");
	            try {
	                rs.next();
	            } finally {
	                rs.close();
	            }
	        } finally {
	            stmt.close();
	        }
        } finally {
            c.close();
        }
    }

    /**
     * A missing JDBC URL is reported as a configuration problem through JccSecurityException
     * rather than as a later connection failure.
     */
    private static String getDbUrl() throws IOException {
        String url = JccConfig.getInstance().getUrl();
        if(url == null)
            throw new JccSecurityException("Please, check the \"oracle.server.xxx\" settings for JChemServer.");
        return url;
    }

    /**
     * @return null if no default login is specified in properties
     */
    private ConnectionHandler getDefaultConnectionHandler() throws IOException, SQLException {

        boolean suForbidden = false;
        JccConfig props = JccConfig.getInstance();
        final String suForbiddenStr = props.getFallbackOnSuperUser();
        // Only the exact string "false" disables the fallback; a null, "true" or any other value
        // leaves the default account usable.
        suForbidden = suForbiddenStr != null && suForbiddenStr.equals("false");
        if (suForbidden) {
            throw new JccSecurityException("Default user disabled");
        }
        String login = props.getProperty("oracle.server.login");
        // checkFailNoCredentials turns this null into the missing-credentials error.
        if(login == null) {
        	return null;
        }
        // The configured default login and password go through the same megfejt conversion as
        // client-supplied ones.
        login = StringConverter.megfejt(login);
        String pass = props.getProperty("oracle.server.password");

        if(pass != null) {
            pass = StringConverter.megfejt(pass);
            return getConnectionHandlerFromCache(login, pass);
        } else {
        	throw new JccSecurityException("oracle.server.password must be set for default user.");
        }
    }
    
    private boolean isPasswordAlwaysRequired() throws IOException {
    	JccConfig config = JccConfig.getInstance();
    	return config.getBoolean("password.always.required", false);
    }
    
	/**
	 * Wraps a connection from the login's cached data source in a new ConnectionHandler, creating
	 * and registering that data source on first use with the given password. A later call with
	 * another password reuses the existing data source; here that password is only stored in the
	 * handler. Auto-commit is switched off, so callers must commit their work, and closeFix rolls
	 * it back.
	 */
	private ConnectionHandler getConnectionHandlerFromCache(String login, String password) throws SQLException, IOException {
		if(logger.isLoggable(Level.FINER)) logger.finer("login=" + login);
		// A login named sys, in any case, is connected as SYSDBA, and its pool is keyed "SYS AS
		// SYSDBA".
		if(login.equalsIgnoreCase("sys"))
			login = "sys as sysdba";
		JCartDataSource oraCache = getOraCache(login);
		if(oraCache == null) {
			oraCache = createJCartDataSource(getDbUrl(), login, password);
			userConnPoolMap.put(login.toUpperCase(), oraCache);
		}
		Connection connection = oraCache.getConnection();

        connection.setAutoCommit(false);
		
		// Only at FINER is an extra query spent on fetching the Oracle session id for the log.
		if(logger.isLoggable(Level.FINER)) {
			String sql = "SELECT userenv('SESSIONID') FROM dual";
			Statement stmt = connection.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				try {
					rs.next();
					logger.finer("SESSIONID=" + rs.getString(1));
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		}

		ConnectionHandler connectionHandler = new ConnectionHandler();
		connectionHandler.setConnection(connection);
		connectionHandler.setUrl(getDbUrl());
		connectionHandler.setLoginName(login);
		connectionHandler.setPassword(password);
		connectionHandler.setDriverName("oracle.jdbc.OracleDriver");

		return connectionHandler;
    }

    /**
     * With no connection.cached.pool.impl set, OracleDataSource is tried first, and
     * Ora9iDataSource is used when the driver lacks a method it needs, which shows as
     * NoSuchMethodError. Otherwise the named class is loaded by reflection and must have a public
     * constructor taking url, login and password as strings. Any reflective failure becomes a
     * RuntimeException naming the class.
     */
    private JCartDataSource createJCartDataSource(String url, String login,
            String password) throws IOException, SQLException {
        String dataSourceImpl = JccConfig.getInstance().getProperty("connection.cached.pool.impl");
        JCartDataSource jccDataSource = null;
        if(dataSourceImpl == null) {
	        try {
	            jccDataSource = new OracleDataSource(url, login, password);
	        } catch(NoSuchMethodError nsme) {
	            jccDataSource = new Ora9iDataSource(url, login, password);
	        }
        } else {
        	try {
        		@SuppressWarnings("rawtypes")
				Class clazz = Class.forName(dataSourceImpl);
        		@SuppressWarnings("unchecked")
				Constructor<JCartDataSource> cons = clazz.getConstructor(new Class[]{String.class, String.class, String.class});
        		jccDataSource = cons.newInstance(new Object[]{url, login, password});
        	} catch(Exception e) {
        		throw new RuntimeException("Failed to instantiate JCartDataSource: " + dataSourceImpl);
        	}
        }
        
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Using " + jccDataSource.getClass().getName());
		}
        return jccDataSource;
    }

    /*
     * Closes and removes all cached data sources.
     */
    synchronized public void reset() {
        if(logger.isLoggable(Level.INFO)) logger.info("Resetting Oracle cached connection pools...");

        // userPasswords is left untouched, so a later request without a password rebuilds the
        // login's pool from the remembered password.
        Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
        while(iterator.hasNext()) {
            JCartDataSource oraPool = iterator.next();
            try{
                // A failing close is printed and skipped so the remaining pools are still closed;
                // the entry is removed either way.
                oraPool.close();
            }catch(Exception exc){
                exc.printStackTrace();
            }
            iterator.remove();
        }

        if(logger.isLoggable(Level.INFO)) logger.info("Singleton of " + this.getClass().getName() + " has been reset");
    }

    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTable, ModuleInfo moduleInfo) throws SQLException, IOException {
        ConnectionHandler ch = createConnectionHandler(userInfo, jchemPropertiesTable);
        // The module tag is applied to the very connection the returned handler carries.
        setApplicationInfo(ch.getConnection(), moduleInfo);
        return ch;
    }
    
    /**
     * Sets the Oracle session's module and action, then its client info, through
     * DBMS_APPLICATION_INFO, so the caller shows up in session views. Setting
     * servlets.connection.appinfo.enabled to false skips both calls. Module and action are taken
     * straight from moduleInfo, so nulls clear them, as close relies on.
     */
    public void setApplicationInfo(Connection connection, ModuleInfo moduleInfo) throws SQLException {

        try {
	    	if(!JccConfig.getInstance().getBoolean("servlets.connection.appinfo.enabled", true))
	    		return;
		} catch (IOException ioException) {
			// Wrapped because this method declares only SQLException.
			throw new RuntimeException(ioException);
		}

        PreparedStatement pstmt = connection.prepareStatement("call DBMS_APPLICATION_INFO.SET_MODULE (?,?)");
        // set module, action
        try{
            pstmt.setString(1, moduleInfo.moduleName);
            pstmt.setString(2, moduleInfo.action);
            pstmt.execute();
        } finally{
            pstmt.close();
        }

        //set client info
        pstmt = connection.prepareStatement("call DBMS_APPLICATION_INFO.SET_CLIENT_INFO (?)");
        try{
            pstmt.setString(1, "JChem Cartridge Server");
            pstmt.execute();
        } finally{
            pstmt.close();
        }
    }

    /**
     * Fills in URL, converted credentials and property table, but opens no connection and
     * validates nothing.
     */
    public ConnectionHandler createConnectionHandlerWithoutConn(UserInfo userInfo, String jchemPropertiesTable) throws Exception {
        String login = StringConverter.megfejt(userInfo.getUserName());
        String password = StringConverter.megfejt(userInfo.getPassword());

        ConnectionHandler ch = new ConnectionHandler();
        ch.setUrl(getDbUrl());
        ch.setLoginName(login);
        ch.setPassword(password);
        ch.setPropertyTable(jchemPropertiesTable);
        return ch;
    }

    /**
     * Unlike createConnectionHandlerWithoutConn, this runs the full credential logic of
     * getConnectionHandler. It then copies only the connection into a fresh handler that carries
     * the caller's converted credentials and property table.
     */
    private ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTable) throws SQLException, IOException {
        String login = StringConverter.megfejt(userInfo.getUserName());
        String password = StringConverter.megfejt(userInfo.getPassword());

        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(getConnectionHandler(login, password).getConnection());
        ch.setUrl(getDbUrl());
        ch.setLoginName(login);
        ch.setPassword(password);
        ch.setPropertyTable(jchemPropertiesTable);
        return ch;
    }
    
    /**
     * Serves as the extra check when a password changes. It checks the caller's host against
     * configuration, opens a direct connection, runs a trivial query, and compares host and
     * instance with those the caller reports. All of this runs before the new password is
     * remembered.
     */
    private void checkConnectionSanity(UserInfo userInfo) throws Exception  {
    	String login = StringConverter.megfejt(userInfo.getUserName());
        String password = StringConverter.megfejt(userInfo.getPassword());
        
        hostPreCheck();

        Connection c = createConnectionByDriverManager(login, password);
        try {
        
			Statement stmt = c.createStatement();
			try {
				stmt.executeQuery("select sysdate from dual");
			} finally {
				stmt.close();
			}
            
            checkHostAndInstance(c, userInfo);

        } finally {
            c.close();
        }
    }

    private static Connection createConnectionByDriverManager(String login, String password) throws SQLException, IOException {
        try {
            // Loads the Oracle driver class explicitly so DriverManager can find it.
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("Could not load JDBC driver class: oracle.jdbc.OracleDriver");
        }

        String url = getDbUrl();
        try {
            return DriverManager.getConnection(url, login, password);
        }catch(SQLException sqlE){
            // ORA-01017, invalid username or password, becomes JccSecurityException carrying the
            // database message; any other failure is rethrown as SQLException naming the URL.
            if(sqlE.getErrorCode()==1017)
                throw new JccSecurityException(sqlE.getMessage());
            throw new SQLException("Problem connecting to the followingJDBC URL: " + url + ": " + sqlE.getMessage() + ". Please, check " +
                    "the JDBC connection properties of the JChem Server.");
        }
    }

    private void hostPreCheck() throws IOException, ServerNotActiveException {
        if(JccConfig.getInstance().getProperty("url") == null) { // no url specified by the user

            Properties serverProps = JccConfig.getInstance();

            String connTypeString = serverProps.getProperty("oracle.server.connectiontype");
            boolean checkHost;
            // Enum.valueOf throws NullPointerException for a missing property and
            // IllegalArgumentException for an unknown name; both mean no host check.
            try {
                ConnectionType cType = ConnectionType.valueOf(connTypeString);
                checkHost = cType.askForHost();
            } catch (IllegalArgumentException ie) {
                checkHost = false;
            } catch (NullPointerException npe) {
                checkHost = false;
            }
            if(checkHost) {
                String propHost = serverProps.getProperty("oracle.server.host");
                String clientHost = UnicastRemoteObject.getClientHost();

                InetAddress propHostAddr = InetAddress.getByName(propHost);
                InetAddress clientHostAddr = InetAddress.getByName(clientHost);

                if(logger.isLoggable(Level.FINER)) logger.finer("propHostAddr=" + propHostAddr + ", clientHostAddr=" + clientHostAddr);

                if(!propHostAddr.equals(clientHostAddr) &&
                        !(propHostAddr.isLoopbackAddress() && clientHostAddr.isSiteLocalAddress()) &&
                        !(clientHostAddr.isLoopbackAddress()  && propHostAddr.isSiteLocalAddress()))
                    throw new RuntimeException("Inconsistent oracle.server.host setting for JChemServer: " + propHost +
                            " resolves to " + propHostAddr + ", but client oracle server is hosted on " + clientHost +
                            " (which resolves to " + clientHostAddr + ")");
            }
        }
    }

    /**
     * Applies only to ExUserInfo callers, under a connection type that asks for a host, with
     * oracle.server.host set. The caller's reported host and instance must equal those the new
     * connection reports through getHostAndInstanceName, or a RuntimeException naming both pairs
     * is thrown. A missing incoming host or null metadata skips the comparison.
     */
    private void checkHostAndInstance(Connection c, UserInfo userInfo) throws Exception {

        if(userInfo instanceof ExUserInfo) {

            Properties serverProps = JccConfig.getInstance();
            String connTypeString = serverProps.getProperty("oracle.server.connectiontype");
            boolean checkHost;
            try {
                ConnectionType cType = ConnectionType.valueOf(connTypeString);
                checkHost = cType.askForHost();
                if (logger.isLoggable(Level.FINEST)) logger.finest("Connection type="+cType.toString() + ", askForHost="+cType.askForHost());
            } catch (IllegalArgumentException ie) {
                checkHost = false;
            } catch (NullPointerException npe) {
                checkHost = false;
            }

            if(!checkHost){
                return;
            }

            final String host = serverProps.getProperty("oracle.server.host");
            if(host == null){
                if(logger.isLoggable(Level.FINE)) logger.fine("oracle.server.host not set. Assuming url has been set for Oracle RAC...");
                return;
            }

            ExUserInfo exUserInfo = (ExUserInfo) userInfo;

            final String incomingHost = exUserInfo.getHostName();
            if(incomingHost != null) {
                JcMetaDataFunctions metaData = new JcMetaDataFunctions(new ClientSideSession(c));
                final String[] outgoing = metaData.getHostAndInstanceName();
                if(outgoing != null){

                    final String incomingInstance = exUserInfo.getInstanceName();

                    final String outgoingHost = outgoing[0];
                    final String outgoingInstance = outgoing[1];

                    if(logger.isLoggable(Level.FINER)) logger.finer("Incoming connection from [host=" + incomingHost + ", instance=" + incomingInstance +
                            "] / outgoing connection to [host=" + outgoingHost + ", instance=" + outgoingInstance +
                            "]");

                    if(!(incomingHost.equals(outgoingHost) &&
                            incomingInstance.equals(outgoingInstance)))
                        throw new RuntimeException("Please, check the oracle.server.host and oracle.server.instance " +
                                "setting for JChemServer. (Incoming connection from [host=" + incomingHost +
                                ", instance=" + incomingInstance + "] / outgoing connection to [host=" +
                                outgoingHost + ", instance=" + outgoingInstance + "]");

                }
            }
        }
    }

    /**
     * Compares without regard to case against each comma-separated name in
     * allowed.to.specify.credentials. With the list "scott,admin", the login "Admin" passes and
     * "guest" gets JccSecurityException. An unset property allows every login.
     */
    private void checkAllowedToChange(String login) throws IOException {
        JccConfig jccConfig = JccConfig.getInstance();
        final String key = "allowed.to.specify.credentials";
        final String separator = ",";
        String allowedToSpecCredList = jccConfig.getProperty(key);

        if(logger.isLoggable(Level.FINER))
            logger.finer("Checking " + login + " in " + allowedToSpecCredList);

        if(allowedToSpecCredList == null)
            return;

        StringTokenizer tok = new StringTokenizer(allowedToSpecCredList, separator);
        while(tok.hasMoreTokens()) {
            String e = tok.nextToken().toUpperCase();
            if(e.equals(login.toUpperCase()))
                return;
        }

        throw new JccSecurityException("Not in the " + key + " list.");
    }

    /**
     * Registers new credentials for a login, whose name is converted and upper-cased. When the
     * password differs from the remembered one, getConnectionHandlerUc validates it with
     * checkConnectionSanity as the extra check, remembers it, and opens one pooled connection that
     * is closed at once. Synchronized so that concurrent changes do not interleave.
     */
    synchronized public void changeUserInfo(final UserInfo userInfo) throws Exception  {

    	if(userInfo.getPassword() != null && setPwLogger.isLoggable(Level.FINE))
    		setPwLogger.fine("Attempt to set password for " + userInfo.getUserName());

        checkAllowedToChange(userInfo.getUserName());
        
        if(userInfo.getUserName() == null)
            throw new JccSecurityException("Login not specified");

        if(userInfo.getPassword() == null)
            throw new JccSecurityException("Password not specified");

        String login = StringConverter.megfejt(userInfo.getUserName()).toUpperCase();
        final String oldPassword = userPasswords.get(login);
        final String password = StringConverter.megfejt(userInfo.getPassword());

        if(logger.isLoggable(Level.FINE))
        	logger.fine("userName='" + login + "'");
        
        if(!password.equals(oldPassword)) { // probably the password has been changed:

            // The caller's UserInfo is overwritten with the converted, upper-cased values;
            // checkConnectionSanity and SearchCloud.setPassword receive this same object.
            userInfo.setUserName(login);
            userInfo.setPassword(password);
            Connection conn = getConnectionHandlerUc(login, password, new Callable<Object>() {

                // extra validation of the new credentials and of the host settings
				public Object call() throws Exception {
                    checkConnectionSanity(userInfo);
                    return null;
                }
                
            }).getConnection();
            conn.close();


        }

        // Runs even when the password was unchanged, so in a distributed RMI setup the credentials
        // are sent out on every call. A failure is logged and rethrown after the local state has
        // already been updated.
        try {
            if(AdminProperties.isDistributedWithRmi())
                SearchCloud.setPassword(userInfo);

        } catch(Exception e) {
            if(logger.isLoggable(Level.INFO)) logger.info("Password was not set on nodes: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Calls reinitialize on each cached data source in turn; an exception from one ends the loop
     * and leaves the later ones untouched.
     */
    public void reinitializeAll() throws Exception {
        Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
        while(iterator.hasNext()){
            iterator.next().reinitialize();
        }
    }

    /**
     * getOraCache upper-cases the name, so any case finds the pool; an unknown user is only
     * logged.
     */
    public void reinitialize(String userName) throws Exception {
        JCartDataSource jcds = getOraCache(userName);
        if(jcds == null) {
            if(logger.isLoggable(Level.INFO)) logger.info("Cache not found: " + userName);
        } else {
            jcds.reinitialize();
            if(logger.isLoggable(Level.INFO)) logger.info("Cache reinitialized: " + userName);
        }
    }
    
    private JCartDataSource getOraCache(String login){
        return userConnPoolMap.get(login.toUpperCase());
    }

    /**
     * Runs a trivial query so that a broken connection surfaces as SQLException; the statement is
     * closed either way.
     */
    public static void testConnection(Connection conn) throws SQLException {
        if(logger.isLoggable(Level.INFO)) logger.info("Testing connection=" + conn);
        Statement stmt = conn.createStatement();
        try {
        	final String sql = "select 1 from dual";
        	stmt.executeQuery(sql);
        } finally {
        	stmt.close();
        }
        
    }

    /**
     * Does nothing unless the SQL logger is at FINEST, so callers can leave these calls in place
     * at no cost.
     */
    public static void setSqlTrace(Connection conn, boolean on) throws SQLException {
    	if(sqlLogger.isLoggable(Level.FINEST)){
            Statement stmt = conn.createStatement();
            try {
            	stmt.execute("alter session set sql_trace = " + (on ? "true" : "false"));
            } finally {
            	stmt.close();
            }
    	}
    }

	/**
	 * The login's data source stays cached, so later requests without a password fall back to the
	 * default account.
	 */
	public void removePassword(String login) {
		userPasswords.remove(login.toUpperCase());
	}

	public void purgeCache(String userName) throws SQLException, RemoteException, IOException {
		purgeCache(userName, false);
	}
	
    /**
     * A null userName purges every cached data source; otherwise only the one whose getLogin
     * equals the upper-cased name is purged. The all flag is passed to purge unchanged. In a
     * distributed RMI setup the same purge is then forwarded through SearchCloud.
     */
    public void purgeCache(String userName, boolean all) throws SQLException, RemoteException, IOException {
        if(logger.isLoggable(Level.FINE)) logger.fine("userName=" + userName + ", all=" + all);

        Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
        while(iterator.hasNext()){
        	JCartDataSource jcds = iterator.next();
            if(logger.isLoggable(Level.FINER)) logger.finer("Checking against " + jcds.getLogin() + "...");
            if(userName == null){ // purge for each user
        		jcds.purge(all);
            } else if(userName.toUpperCase().equals(jcds.getLogin())){
                if(logger.isLoggable(Level.FINER)) logger.finer("Purging " + jcds.getLogin() + "...");
                jcds.purge(all);
            }
        }
        
        if(AdminProperties.isDistributedWithRmi())
        	SearchCloud.purgeCache(userName, all);
    }

    /**
     * UnsupportedOperationException is thrown as this method is not supported.
     */
    public PrintWriter getLogWriter() throws SQLException {
    	throw new UnsupportedOperationException();
	}

    /**
     * UnsupportedOperationException is thrown as this method is not supported.
     */
	public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException();
	}

    /**
     * UnsupportedOperationException is thrown as this method is not supported.
     */
	public void setLogWriter(PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException();
	}

    /**
     * UnsupportedOperationException is thrown as this method is not supported.
     */
	public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException();
	}


    /*
     * SQLException may be thrown also not from the JDBC Interface but from the database
     * if it turns out that incoming credentials are wrong.
     */
    public void setConnection(ConnectionHandler connectionHandler, ModuleInfo moduleInfo) throws SQLException {
        // Uses the handler's own login and password as they are, without megfejt. The resolved
        // connection, login, URL, driver and password are copied back into the same handler, so it
        // may end up carrying the default account's login when no password was given and none is
        // remembered.
        ConnectionHandler conn = getConnectionHandler(connectionHandler.getLoginName(), connectionHandler.getPassword());

        setApplicationInfo(conn.getConnection(), moduleInfo);

        connectionHandler.setConnection(conn.getConnection());
        connectionHandler.setLoginName(conn.getLoginName());
        connectionHandler.setUrl(conn.getUrl());
        connectionHandler.setDriverName(conn.getDriverName());
        connectionHandler.setPassword(conn.getPassword());
    }

	/**
	 * Purges each cached data source with purge(true), locally only; unlike purgeCache, nothing is
	 * forwarded through SearchCloud.
	 */
	public void purgeCaches() throws SQLException {
		if(logger.isLoggable(Level.FINE)) logger.fine("START");
		Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
		while(iterator.hasNext()){
			JCartDataSource ds = iterator.next();
			if(logger.isLoggable(Level.FINE)) logger.fine(ds.getLogin());
			ds.purge(true);
		}
	}
	
	/**
	 * A request carrying a password first goes through changeUserInfo, which validates and
	 * remembers it. The handler is then built with module info created from the request's class
	 * and the given module name.
	 */
	public ConnectionHandler getConnectionHandler(TableOpInfo ii, String moduleName) throws Exception {
        final SessionInfo userInfo = ii.getSessionInfo();
        if(userInfo.getPassword() != null){
            changeUserInfo(userInfo);
        }
        return createConnectionHandler(userInfo, ii.getJcpropTableName(), ModuleInfo.create(ii.getClass(), moduleName));
    }
	
	/**
	 * Same flow as the TableOpInfo variant, but session info and property table are read from
	 * fields and no module name is passed.
	 */
	public ConnectionHandler getConnectionHandler(JcTableInfo ji) throws Exception {
        final SessionInfo userInfo = ji.sessionInfo;
        if(userInfo.getPassword() != null){
            changeUserInfo(userInfo);
        }

        return createConnectionHandler(userInfo, ji.jcPropTableName, ModuleInfo.create(ji.getClass(), null));
    }

}
