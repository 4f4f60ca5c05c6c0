package beldetia.jchem.cartridge.config.params;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.ServerCtrl;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.jchem.cartridge.util.connection.ConnectionType;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parameters of cartridge.
 * 
 */
public class InstallParameters {

    public static final Logger logger = Logger.getLogger(InstallParameters.class.getName());


    /** The default system properties of the jchem server process. */
    String[][] DEFAULT_SYSPROPS = {
        { "java.rmi.dgc.leaseValue"       , "60000000" },
        { "sun.rmi.transport.connectionTimeout", "60000000" },
        { "sun.rmi.dgc.server.gcInterval" , "60000000" },
        { "sun.rmi.dgc.ackTimeout"        , "60000000" }
        };

    
    /** The Constant DEFAULT_XX_OPTIONS. */
    String[][] DEFAULT_XX_OPTIONS = {
        { "-OmitStackTraceInFastThrow" , null }
        };

    /**
     * The default value of some db misc properties. 
     */
    String[][] MISC_PROPERTIES = {
            { "oracle.connection.cache.ValidateConnection" , "true" }
    };
    

    /** The Constant JCHEM_OWNER_PRIVILEGES. */
    public static final String[] JCHEM_OWNER_PRIVILEGES = {
            "unlimited tablespace",
            "create session",
            "create table",
            "create sequence",
            "create procedure",
            "create trigger",
            "create type",
            "create operator",
            "create indextype"
        };

    

    /** The Constant JCHEM_HOME_KEY. */
    private static final String JCHEM_HOME_KEY = "jchem.home";

    /** The Constant USE_SQLPLUS_KEY. */
    public static final String USE_SQLPLUS_KEY  = "beldetia.jchem.cartridge.install.useSqlplus";

    /** The Constant USE_LOADJAVA_KEY. */
    public static final String USE_LOADJAVA_KEY = "beldetia.jchem.cartridge.install.useLoadjava";


    /**
     * XmlAccessType.NONE binds only the annotated parameters set, so other members are ignored
     * during unmarshalling.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name="installParameters")
    public static class XmlDelegate {
        
        @XmlElement(name="parameter")
        private Set<ConfigurationParameter> parameters = new HashSet<ConfigurationParameter>();
        
        /**
         * JAXB requires a no-argument constructor to create instances of this class when
         * unmarshalling.
         */
        public XmlDelegate() { }
    }
    

    public ConfigurationParameter oracleConnectionType      = new ConfigurationParameter("oracle.server.connectiontype");

    /** The oracle host. */
    public ConfigurationParameter oracleHost                = new ConfigurationParameter("oracle.server.host");
    
    /** The oracle listener port. */
    public ConfigurationParameter oracleListenerPort        = new ConfigurationParameter("oracle.server.port");
    
    /** The oracle instance name. */
    public ConfigurationParameter oracleInstanceName        = new ConfigurationParameter("oracle.server.instance");

    /** The url. */
    public ConfigurationParameter url                       = new ConfigurationParameter("url");
    
    /** The jdbc driver. */
    public ConfigurationParameter jdbcDriver                = new ConfigurationParameter("jdbc.driver.path");


    /** The jcc owner login. */
    public ConfigurationParameter jccOwnerLogin             = new ConfigurationParameter("jcart.owner.login");
    
    /** The jcc owner password. */
    public ConfigurationParameter jccOwnerPassword          = new ConfigurationParameter("jcart.owner.password");

    /** The drop recreate jcart owner schema. */
    public ConfigurationParameter dropRecreateJccOwnerSchema = new ConfigurationParameter("drop.recreate.jcart.owner.schema");
    
    /** The make the jcart owner schema empty. */
    public ConfigurationParameter makeTheJccOwnerSchemaEmpty = new ConfigurationParameter("make.the.jcart.owner.schema.empty");

    /** Dba login (needed for certain operations). */
    public ConfigurationParameter dbaLogin                  = new ConfigurationParameter("dba.login");
    
    /** Dba password (needed for certain operations). */
    public ConfigurationParameter dbaPassword               = new ConfigurationParameter("dba.password");
    
    /** The hostname of the jchem server. */
    public ConfigurationParameter jchemServerHost           = new ConfigurationParameter("jchem.server.host");
    
    /** The port of the jchem server. */
    public ConfigurationParameter jchemServerPort           = new ConfigurationParameter("jchem.server.port");


    /** The maximum heap memory size allowed for the jchem server java process. */
    public ConfigurationParameter jchemServerMaxmem         = new ConfigurationParameter("jcserver.maxmem"); 
    

    /** The file name of the log configuration file used by the jchem server process. */
    public ConfigurationParameter jchemServerLoggingConfigFile = new ConfigurationParameter("logging.config.file");
    
    /** The directory where logs of jchem server are outputted. */
    public ConfigurationParameter jchemServerLogOutputDir   = new ConfigurationParameter("logging.output.dir");

    
    /** The id (database sequence) used by the structure cache of jchem server. */
    public ConfigurationParameter structureCacheId          = new ConfigurationParameter("structure.cache.id");
    
    
    /** The basic jcc role. */
    public ConfigurationParameter basicJccRole              = new ConfigurationParameter("basic.jcc.role");

    
    /** The service name. It is used to identify the installed JChem Cartridge instance in the Windows Service panel. It must be a unique name. */
    public ConfigurationParameter serviceName            = new ConfigurationParameter("service.name");

    
    /** The service display name. It is only used in the windows Services panel. It can be any text */
    public ConfigurationParameter serviceDisplayName     = new ConfigurationParameter("service.display.name");

    
    /** The create public synonyms. */
    public ConfigurationParameter createPublicSynonyms   = new ConfigurationParameter("create.public.synonyms");

    
    /** The xclass path. */
    public ConfigurationParameter xclasspath   = new ConfigurationParameter("xclasspath");
    
    
    
    /** key value pairs included in jcart.properties */
    private Properties configFromFiles = new Properties();
    
    
    /** Whether to create a new jcart owner schema on the database. */
    public boolean createJccOwnerSchema;
    
    
    /** Whether to create the jcc basic role. */
    public boolean createJccBasicRole;
    
    
    /** used for testing. */
    public boolean skipPrivilegeChecks;
    
    
    /** The major version of SqlPlus. */
    public int sqlPlusMajorVersion;

    
    /** The major and minor version of the database, e.g.: [12,1] */
    public int [] databaseVersion;
    
    
    /** The jchem home. */
    public String jchemHome = System.getProperty(JCHEM_HOME_KEY);
    
    
    /**
     * Instantiates a new configuration parameters.
     */
    public InstallParameters() throws Exception {
        // Falls back to the parent of the working directory when the jchem.home system property is
        // not set; for a working directory of /opt/jc/bin this gives /opt/jc.
        if (jchemHome == null) {
            jchemHome = new File(System.getProperty("user.dir")).getParentFile().getCanonicalPath();
        }
        
        initParameters("installation-parameters.xml");
    }

    
    /**
     * @param xmlResourceName
     * @throws IOException
     * @throws IllegalAccessException
     * @throws JAXBException
     */
    protected void initParameters(final String xmlResourceName) throws IOException, IllegalAccessException, JAXBException {
        final XmlDelegate delegate = getXmlDelegate(xmlResourceName);
        copyParamsFrom(delegate.parameters);
    }


    /**
     * @param xmlResourceName
     * @return the unmarshalled parameters
     * @throws JAXBException
     * @throws IOException
     */
    private XmlDelegate getXmlDelegate(final String xmlResourceName)
            throws JAXBException, IOException {
        final JAXBContext jc = JAXBContext.newInstance("beldetia.jchem.cartridge.config.params");
        final Unmarshaller u = jc.createUnmarshaller();
        // The resource is resolved relative to this class's package. A missing resource gives a
        // null stream, which close() in the finally block would fail on.
        final InputStream resourceStream = getClass().getResourceAsStream(xmlResourceName);
        try {
            return (XmlDelegate) u.unmarshal(resourceStream);
        } finally {
            resourceStream.close();
        }        
    }


    /**
     * @param params
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected void copyParamsFrom(Set<ConfigurationParameter> params)
            throws IOException, IllegalArgumentException, IllegalAccessException {
        final Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            final Field field = fields[i];
            // isAssignableFrom also accepts fields declared as a supertype of
            // ConfigurationParameter, and the cast below relies on the value really being one.
            if (field.getType().isAssignableFrom(ConfigurationParameter.class)) {
                final ConfigurationParameter paramFieldOfThis = (ConfigurationParameter) field.get(this);
                if (paramFieldOfThis != null) {
                    final String paramName = paramFieldOfThis.getName();
                    final ConfigurationParameter loadedParam = getParameter(params, paramName);
                    if (loadedParam != null) {
                        //assign the default value properties loaded from the xml file to the fields of this object
                        loadedParam.copyTo(paramFieldOfThis);
                    }
                }
            }
        }
    }


    /**
     * @param params
     * @param paramName
     * @return the parameter with the given name, or null
     */
    private ConfigurationParameter getParameter(final Set<ConfigurationParameter> params, final String paramName) {
        for (ConfigurationParameter p : params) {
            if (p.getName().equals(paramName)) {
                return p;
            }
        }
        return null;
    }
    
    
    /**
     * Returns key-value pairs included in jcart.properties
     * @return 
     */
    public Properties getConfigFromFiles() {
        return configFromFiles;
    }


    /**
     * Adjust rmi url from db.
     * Fills the defaultValue of {@link #jchemServerHost} and {@link #jchemServerPort}
     * configuration parameters from the database.
     *
     * @throws Exception the exception
     */
    public void adjustRmiUrlFromDb() throws Exception {
        RmiServerDesc rmiAddress = null;
        Connection conn = createConnection(jccOwnerLogin, jccOwnerPassword);
        try {
            // The connection is closed before the RMI address is used, so only the plain host and
            // port fields are read after this point.
            rmiAddress = RmiDirectory.instance(new ClientSideSession(conn)).getRmiServerDescLazy();
        } finally {
            conn.close();
        }
        // When no server is registered in the database, the defaults become localhost and 1099,
        // the standard RMI registry port.
        if (rmiAddress == null) {
            jchemServerHost.setDefaultValue("localhost");
            jchemServerPort.setDefaultValue("1099");
        } else {
            jchemServerHost.setDefaultValue(rmiAddress.host);
            jchemServerPort.setDefaultValue(rmiAddress.port + "");
        }
    }

    
    /**
     * Convert input params to file params.
     */
    private void convertInputParamsToFileParams() {
        // With a connection type that saves a URL, only the generated url is persisted and the
        // host, port and instance are not; otherwise it is the other way round and url is cleared.
        if (ConnectionString.getConnectionType(oracleConnectionType.getUserInput()).saveUrl()) {
            //only generated parameters are stored, not the original ones
            oracleHost.setValueToBeSaved(false);
            oracleListenerPort.setValueToBeSaved(false);
            oracleInstanceName.setValueToBeSaved(false);
            url.setUserInput(ConnectionString.getConnectionUrl(
                    oracleHost.getUserInput(),
                    oracleListenerPort.getUserInput(),
                    oracleInstanceName.getUserInput(),
                    oracleConnectionType.getUserInput()));
            url.setValueToBeSaved(true);
        } else {
            oracleHost.setValueToBeSaved(true);
            oracleListenerPort.setValueToBeSaved(true);
            oracleInstanceName.setValueToBeSaved(true);
            url.setUserInput("");
            url.setValueToBeSaved(false);
        }
    }


    /**
     * Convert file params to input params.
     */
    private void convertFileParamsToInputParams() {
        if (url.hasUserInput()) {
            oracleConnectionType.setUserInput(ConnectionType.URL.toString());
            oracleHost.setUserInput("");
            oracleListenerPort.setUserInput("");
            oracleInstanceName.setUserInput(url.getUserInput());
        }
    }


    /**
     * Check dba login.
     *
     * @throws SQLException the SQL exception
     */
    public void checkDbaLogin() throws SQLException {
        checkLogin(dbaLogin, dbaPassword);
        checkDbaPrivileges(new String[]{"CREATE PUBLIC SYNONYM","CREATE ANY SYNONYM"});
    }

    
    /**
     * Returns the database version from db.
     *
     * @return e.g: [12,1]
     */
    public int [] getDataBaseVersionFromDb(final Connection connection) throws SQLException {
        final int maj = connection.getMetaData().getDatabaseMajorVersion();
        final int min = connection.getMetaData().getDatabaseMinorVersion();
        return new int [] {maj,min};
    }    
    

    /**
     * Check login.
     *
     * @param login the login
     * @param password the password
     * @throws SQLException the SQL exception
     */
    public void checkLogin(ConfigurationParameter login, ConfigurationParameter password)
            throws SQLException {
        final String sql  =
                "select systimestamp from dual";
        Schema schema = new Schema(
                oracleHost.getUserInput(),
                oracleListenerPort.getUserInput(),
                oracleInstanceName.getUserInput(),
                login.getUserInput(),
                password.getUserInput(),
                null, // Schema ver.,
                false,
                oracleConnectionType.getUserInput());
        try {
            schema.connect();
            schema.executeSql(sql);
            // The version is fetched only on the first successful login and kept for later checks
            // such as inheritingDBAPrivilegesRequiredForUpgrade.
            if (databaseVersion == null) {
                databaseVersion = getDataBaseVersionFromDb(schema.getConnection());
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (SQLException sqlException) {
            int errorCode = sqlException.getErrorCode();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("error code: " + errorCode);
            }
            // Error codes 1017 and 1045 become IllegalArgumentException so callers can treat them
            // as bad credentials rather than connection failures. ORA-12505 is matched by message
            // text, not by error code.
            if (errorCode == 17002) {
                throw new SQLException("There appears to be no " +
                        "TNS Listener running at " +
                        schema.getConnectionString());
            } else if (sqlException.getMessage().indexOf("ORA-12505") != -1) {
                throw new SQLException("No service found at '" +
                        schema.getConnectionString());
            } else if (errorCode == 1017) {
                throw new IllegalArgumentException(sqlException.getMessage(),sqlException);
            } else if (errorCode == 1045) {
                throw new IllegalArgumentException(sqlException.getMessage(),sqlException);
            } else {
                throw sqlException;
            }
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE,"error",throwable);
            }
            throw new RuntimeException(throwable);
        } finally {

            // Disconnect failures are only logged, so they never hide the exception from the try
            // block.
            try {
                schema.disconnect();
            } catch (Throwable throwable) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE,"error",throwable);
                }
            }
        }
    }


    /**
     * Check dba privileges.
     *
     * @param orablePrivs the orable privs
     * @throws SQLException the SQL exception
     * @throws IllegalArgumentException if the dba has none of the given privileges
     */
    public void checkDbaPrivileges(String[] orablePrivs) throws SQLException {
        // A login named "system", in any letter case, skips the privilege query completely.
        if (dbaLogin.getUserInput().equalsIgnoreCase("system")) {
            return;
        }
        boolean ok = false;
        Connection conn = createConnection(dbaLogin, dbaPassword);
        try {
            Statement stmt = conn.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(
                        "select privilege" +
                        " from user_sys_privs" 
                    );
                try {
                    while (rs.next()) {
                        String priv = rs.getString("privilege");
                        // One matching privilege is enough; the break leaves only the inner loop,
                        // and the outer loop keeps reading the remaining rows.
                        for (int i = 0 ; i < orablePrivs.length ; i++) {
                            String targetPriv = orablePrivs[i];
                            if (priv.equals(targetPriv)) {
                                ok = true;
                                break;                        
                            }                        
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } finally {
            conn.close();
        }
        if (!ok) {
            throw new IllegalArgumentException(
                    dbaLogin.getUserInput() + " must have any of the following" +
            " system privileges: " + StringAndIntAndFormatterUtils.flattenArray(orablePrivs));
        }        
    }


    /**
     * Basic jcc role exists.
     *
     * @return true, if successful
     * @throws NumberFormatException the number format exception
     * @throws SQLException the SQL exception
     */
    public boolean basicJccRoleExists() throws NumberFormatException, SQLException {
        if (!basicJccRole.hasUserInput()) {
            return false;
        }
        // The DBA credentials are used when a DBA login is given; otherwise the owner's
        // credentials are used.
        final InstallParameters ip = this;
        ConfigurationParameter login = ip.dbaLogin;
        ConfigurationParameter password = ip.dbaPassword;
        if (!login.hasUserInput()) {
            login = ip.jccOwnerLogin;
            password = ip.jccOwnerPassword;
        }
        // The grant doubles as a test that the role exists. It does grant access on dual whenever
        // the role is present.
        String sql =
            "grant select on dual to " + basicJccRole.getUserInput();
        Connection conn = createConnection(login, password);
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sql);
                return true;
            } finally {
                stmt.close();                
            }
        } catch (SQLException sqlException) {
            // ORA-01917 means the user or role does not exist, which is reported as false; any
            // other error is passed on to the caller.
            if (sqlException.getErrorCode() == 1917) {
                //ORA-01917: user or role does not exist
                return false;
            } else {
                throw sqlException;
            }
        } finally {
            conn.close();                
        }
    }


    /**
     * Stmts to setup jcc owner privileges as dba.
     *
     * @return the list
     */
    public List<String> stmtsToSetupJccOwnerPrivilegesAsDba() {
        // Values are joined into the SQL text without quoting, so every login must already be a
        // valid Oracle identifier.
        final String jcartOwner        = jccOwnerLogin  .getUserInput();
        final String jchemServerHost   = this.jchemServerHost  .getUserInput(); 
        final String jchemServerPort   = this.jchemServerPort  .getUserInput();
        final List<String> l = new ArrayList<String>();
        for (String priv : JCHEM_OWNER_PRIVILEGES) {
            l.add(
                "GRANT " + priv +
                " to " + jcartOwner);
        }
        l.addAll(
                InstallUtil.getJavaPermGrantStmts(jcartOwner, jchemServerHost, jchemServerPort));
        return l;
    }


    /**
     * Stmts to setup basic jcc role as dba.
     *
     * @return the list
     * @throws SQLException the SQL exception
     */
    public List<String> stmtsToSetupBasicJccRoleAsDba() throws SQLException {
        List<String> l = new ArrayList<String>();
        l.add(
            "create role " + basicJccRole.getUserInput()
        );
        l.addAll(
                InstallUtil.getJavaPermGrantStmts(basicJccRole.getUserInput(), jchemServerHost.getUserInput(), jchemServerPort.getUserInput()));

        l.add(
            "grant " + basicJccRole.getUserInput() +
            " to " + jccOwnerLogin.getUserInput() + " with admin option"
        );
        return l;
    }


    /**
     * Stmts to configure basic jcc role as jcc owner.
     *
     * @param targetOracleUser the target oracle user
     * @return the list
     */
    public List<String> stmtsToConfigureBasicJccRoleAsJccOwner(String targetOracleUser) {
        List<String> l = new ArrayList<String>();
        // The owner login is used both as the schema prefix and as the first argument to the call.
        l.add(
                "call " + jccOwnerLogin.getUserInput() + "." +
                "privman_pkg.grants_on_jcobjs('" + jccOwnerLogin.getUserInput() +
                "', '" + targetOracleUser + "')"
        );
        return l;
    }


    /**
     * Creates the connection.
     *
     * @param login the login
     * @param password the password
     * @return the connection
     * @throws SQLException the SQL exception
     */
    public Connection createConnection(ConfigurationParameter login, ConfigurationParameter password) throws SQLException {
        return createConnection(login.getUserInput(), password.getUserInput());
    }


    /**
     * Creates the connection.
     *
     * @param login the login
     * @param password the password
     * @return the connection
     * @throws SQLException the SQL exception
     */
    public Connection createConnection(String login, String password) throws SQLException {
        return ConnectUtil.getConnection(
                oracleHost.getUserInput(),
                oracleListenerPort.getUserInput(),
                oracleInstanceName.getUserInput(),
                login,
                password,
                oracleConnectionType.getUserInput());
    }


    /**
     * Jcc properties file in jcc home.
     *
     * @return the file
     */
    public static File jccPropFileInJccHome(File cartHome) {
        final File confDir = new File(cartHome, "conf");
        return new File(confDir,"jcart.properties");
    }
    

    /**
     * Check jcart owner login.
     *
     * @throws SQLException the SQL exception
     */
    public void checkJCartOwnerLogin() throws SQLException {
        checkLogin(jccOwnerLogin, jccOwnerPassword);
        checkJCartOwnerPrivileges();
    }
    
    
    /**
     * Check jcart owner privileges.
     *
     * @throws SQLException the SQL exception
     */
    private void checkJCartOwnerPrivileges() throws SQLException {
        Schema s = InstallUtil.createSchema(this, jccOwnerLogin, jccOwnerPassword, false);
        s.connect();
        try {
            if (!skipPrivilegeChecks) {
                InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
            }
            
            
            // check socket privileges
            Collection<String> neededSocketPrivileges = InstallUtil.NEEDED_SOCKET_PRIVILEGES;
            // Socket permissions are checked even when skipPrivilegeChecks is set; only the system
            // privilege check is skipped.
            for (String privilege : neededSocketPrivileges) {
                InstallUtil.checkJavaPrivilege(s, "java.net.SocketPermission", jchemServerHost.getUserInput(), privilege, null);
            }


            Collection<String> neededSecurityPrivileges = InstallUtil.NEEDED_SECURITY_PRIVILEGES;
            for (String privilege : neededSecurityPrivileges) {
                InstallUtil.checkJavaPrivilege(s, "java.security.SecurityPermission", privilege, null, jccOwnerLogin.getUserInput());
            }
        } finally {
            s.disconnect();
        }
    }


    /**
     * Parses the database version into two integers.
     *
     * @param dbVer the db ver
     * @return the int[] with two elements: major and minor
     */
    public static int[] parseDbVersion(String dbVer) {
        final String msg = "The database version parameter must" +
        " be of the form <major-version>.<minor-version>. E.g: 10.2";
        // The text is split at the first dot only, so "10.2.0" fails when parsing the minor part
        // "2.0". Passing null throws NullPointerException rather than IllegalArgumentException.
        final int dotPos = dbVer.indexOf('.');
        if (dotPos == -1) {
            throw new IllegalArgumentException(msg);
        } else {
            try {
                final int majorVer = Integer.parseInt(dbVer.substring(0,dotPos));
                final int minorVer = Integer.parseInt(dbVer.substring(dotPos+1));
                return new int[]{majorVer,minorVer};
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(msg);
            }
        }
    }


    /**
     * Returns RMI locator of the server.
     *
     * @return the rmi locator
     */
    public RmiServerDesc getRmiLocator() {
        // The port must be a decimal integer, or NumberFormatException is thrown.
        return new RmiServerDesc(jchemServerHost.getUserInput(),Integer.parseInt(jchemServerPort.getUserInput()));
    }

    
    public void checkServiceName() {
        final char [] cs = serviceName.getUserInput().toCharArray();
        for (char c : cs) {
            final Character c1 = c;
            // isLetter and isDigit accept non-ASCII letters and digits as well. An empty name
            // passes this check.
            if (!Character.isLetter(c1) && !Character.isDigit(c1)) {
                throw new IllegalArgumentException("The service name must be composed of alpha-numeric characters (as opposed to the service display name).");
            }
        }
    }


    /**
     * Loads the entries from files and fills UI with it.
     * @param commaSepListOfFilePaths list of files separated by comma to retrieve properties from
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    public void loadUiFromFiles(String commaSepListOfFilePaths) throws IOException, IllegalArgumentException, IllegalAccessException {
        // Starts from empty on each call; when the same key appears in several files, the last
        // file listed wins. An empty path list loads nothing.
        configFromFiles = new Properties();
        final StringTokenizer tokizer = new StringTokenizer(commaSepListOfFilePaths,",");
        while (tokizer.hasMoreTokens()) {
            final String f = tokizer.nextToken().trim();
            loadUiFromFile(configFromFiles, f);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Properties from files: " + configFromFiles);
        }
        loadFrom(configFromFiles);
    }


    /**
     * Loads properties from specified properties object
     * 
     * @param properties the key value mappings to load
     * @throws IllegalAccessException 
     */
    public void loadFrom(Properties properties) throws IllegalAccessException {
        // Only public fields are visited, including those of subclasses. A null public parameter
        // field would throw here, unlike copyParamsFrom, which skips nulls.
        final Field[] fields = getClass().getFields();
        for (int i = 0 ; i < fields.length ; i++) {
            Field field = fields[i];
            if (field.getType().isAssignableFrom(ConfigurationParameter.class)) {
                ConfigurationParameter paramFieldOfThis = (ConfigurationParameter) field.get(this);
                String fieldName = paramFieldOfThis.getName();
                String configValueFromFile = properties.getProperty(fieldName);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Parameter field name=" + fieldName + ", value from config files=" + configValueFromFile);
                }
                if (configValueFromFile != null) {
                    paramFieldOfThis.setUserInput(configValueFromFile);
                    // Each key matched to a parameter is removed from configFromFiles, so that
                    // store() writes only the unmatched leftovers in its trailing block and
                    // nothing appears twice.
                    configFromFiles.remove(fieldName);
                }
            }
        }
        logConnectionParameters();
        // Runs after all inputs are applied: a url found in the files switches the connection type
        // to URL and moves the url into the instance-name input.
        convertFileParamsToInputParams();
    }


    /**
     * Logs database connection related parameters.
     */
    protected void logConnectionParameters() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(
                    "oracle.server.host=" + oracleHost.getUserInput() + ", " +
                    "oracle.server.port=" + oracleListenerPort.getUserInput() + ", " +
                    "oracle.server.instance=" + oracleInstanceName.getUserInput() + ", " +
                    "url=" + url.getUserInput());
        }
    }


    /**
     * Loads the properties of the specified file in the key value pairs.
     *
     * @param props the object that will store the properties
     * @param f the file that includes the properties
     * @throws IOException 
     */
    private void loadUiFromFile(Properties props, String f) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        try {
            props.load(is);
        } finally {
            is.close();
        }
    }


    /**
     * Writes object's state to the specified file.
     * 
     * @param fname the file name to be written
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    private void store(String fname) throws IOException, IllegalArgumentException, IllegalAccessException {
        final Writer w = new BufferedWriter(new FileWriter(fname));
        try {
            store(w);
        } finally {
            w.close();
        }
    }
    

    /**
     * Writes object's state to the server configuration file.
     * 
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    public void store() throws IllegalArgumentException, IOException, IllegalAccessException {
        String configFile = ServerCtrl.getConfigFilePath();
        store(configFile);
        //reload jccconfig
        JccConfig.getInstance().load();
    }

    
    /**
     * List of all fields of type ConfigurationParameter, except passwords.
     *
     * @return the list
     */
    public List<ConfigurationParameter> persistentParameterList() {
        final Class<?> clazz = getClass();
        final Object instance = this;
        final List<ConfigurationParameter> l = new ArrayList<ConfigurationParameter>();
        try {
            Field[] fields = clazz.getFields();
            for (int i = 0 ; i < fields.length ; i++) {
                final Field f = fields[i];
                final Object obj = f.get(instance);
                // The filter is by field name: any public ConfigurationParameter field whose name
                // ends in "Password" is left out of the saved file.
                if (!f.getName().endsWith("Password") && 
                        (obj instanceof ConfigurationParameter)) {
                    l.add((ConfigurationParameter) obj);
                }
            }
            return l;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Writes the state of the object to the specified writer instance. The following objects are written:
     * <ul> 
     *      <li> {@link InstallParameters} fields that are tagged as persistent (e.g. they have corresponding {@link ConfigurationParameter#isValueToBeSaved()} values <code>true</code>.
     *      <li> The key values pairs loaded from the property files that are not included in parameter file.
     *      <li> String parameters specified by the {@link #MISC_PROPERTIES} field.
     *      <li> Java property keys and values specified by the {@link #DEFAULT_SYSPROPS} field.
     *      <li> Java non-standard options for the java process specified by the {@link #DEFAULT_XX_OPTIONS} field.
     * </ul>
     * 
     * @param writer the writer that is used to output the properties.
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws IOException
     */
    public void store(final Writer writer) throws IllegalArgumentException, IllegalAccessException, IOException {
        // This must run before the parameter list is walked, because it sets the save flags and
        // fills url from the host, port and instance inputs when the connection type saves a URL.
        convertInputParamsToFileParams();
        final List<ConfigurationParameter> parameterList = persistentParameterList();
        for (ConfigurationParameter p : parameterList) {
            try {
            if (p.isValueToBeSaved()) {
                    // Passwords never reach this loop, because persistentParameterList skips them
                    // by field name.
                    if (p.hasUserInput() || p.hasDefaultValue()) {
                    store(writer, p, parameterList);
                }
            }
            } catch (Exception e) {
                throw new RuntimeException("Error while processing parameter: " + p.getName(), e);
            }
        }

        final Properties propsWithoutComment = getPropertiesWithoutComments();
        // Sorting the keys makes the trailing block come out in a fixed order from run to run,
        // unlike the iteration order of a Properties object.
        final Set<Object> sortedKeys = new TreeSet<Object>();
        sortedKeys.addAll(propsWithoutComment.keySet());
        for (Object key : sortedKeys) {
            String propertyName = (String) key;
            writeln(writer);
            write(writer, propertyName, propsWithoutComment.getProperty(propertyName));
        }
    }

    private Properties getPropertiesWithoutComments() {
        // Store properties without comments
        final Properties propsWithoutComment = new Properties();
        // Store default system properties
        for (int i = 0 ; i < DEFAULT_SYSPROPS.length ; i++) {
            String[] sysProp = DEFAULT_SYSPROPS[i];
            propsWithoutComment.setProperty("sysprop." + sysProp[0], sysProp[1]);
        }
        // Store default non-standard java options
        for (String[] xxOpt : DEFAULT_XX_OPTIONS) {
            // An option without a value is written as an empty string, because Properties cannot
            // hold null values.
            propsWithoutComment.setProperty("xx.opt." + xxOpt[0], xxOpt[1] == null ? "" : xxOpt[1]);
        }
        // Store string parameters (those ones which are not enumerated by ConfigurationParameter Types)
        for (String[] miscProp : MISC_PROPERTIES) {
            propsWithoutComment.setProperty(miscProp[0], miscProp[1]);
        }
        //storing key-value pairs from files that are not included elsewhere.
        propsWithoutComment.putAll(configFromFiles);
        return propsWithoutComment;
    }
    

    /**
     * @param writer
     * @param p
     * @throws IOException
     */
    private void store(Writer writer, ConfigurationParameter p, List<ConfigurationParameter> pList) throws IOException {
        // Wraps the description into comment lines of at most about 75 characters, splitting only
        // on spaces and tabs; a single word longer than that still gets a line of its own.
        final StringTokenizer paramDescByWord =
            new StringTokenizer(p.getDescription(pList), " \t");
        StringBuffer line = new StringBuffer();
        while (paramDescByWord.hasMoreTokens()) {
            String t = paramDescByWord.nextToken();
            final int maxLineLength = 75;
            // A new line starts only when something is already buffered, so the first word is
            // never preceded by an empty comment line.
            if ((line.length() > 0) && (line.length() + t.length() > maxLineLength)) {
                writeln(writer);
                writer.write("# ");
                write(writer, line.toString());
                line = new StringBuffer(t);
            } else {
                if (line.length() > 0) {
                    line.append(" ");
                }
                line.append(t);
            }
        }
        if (line.length() > 0) {
            writeln(writer);
            writer.write("# ");
            write(writer,line.toString());
        }
        //write the key value pair
        writeln(writer);
        // When there is neither a user input nor a default value, a bare "# " line is written in
        // place of the key, leaving the entry visibly unset.
        if (!p.hasUserInput() && !p.hasDefaultValue()) {
            //there is neither a user provided nor a default value, so comment it out!
            writer.write("# ");
        } else {
            String propertyName = p.getName();
            //write even if user string parameter is empty!
            String propertyValue = null;
            // User input takes precedence over the default value; an empty user input is still
            // written as "name=".
            if (p.hasUserInput()) {
                propertyValue = p.getUserInput();
            } else if (p.hasDefaultValue()) {
                propertyValue = p.getDefaultValue();
            }
            write(writer, propertyName, propertyValue);
        }
        writeln(writer);
    }


    /**
     * Writeln.
     *
     * @param writer the writer
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeln(Writer writer) throws IOException {
        String lineSep = "\n";
        // Line endings follow the platform; comment lines and entries use the same separator.
        if (RuntimeUtils.isWindows()) {
            lineSep = "\r\n";
        }
        writer.write(lineSep);
    }


    /**
     * Write.
     *
     * @param writer the writer
     * @param s the text to write escaped
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void write(Writer writer, String s) throws IOException {
        writer.write(escape(s));
    }


    /**
     * Write.
     *
     * @param writer the writer
     * @param name the entry key
     * @param value the value
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void write(Writer writer, String name, String value) throws IOException {
        // Both key and value pass through escape, so a value that is null here would fail; callers
        // only reach this with a user input or a default value present.
        writer.write(escape(name) + "=" + escape(value));
    }


    /* *
     * Escape.
     * Converts unicodes to encoded &#92;uxxxx and escapes
     * special characters with a preceding slash.
     *
     * @param s the s
     *
     * @return the string
     */
    private String escape(String s) {
        // Produces text readable by java.util.Properties.load: backslash, tab, newline, carriage
        // return and form feed become two-character escapes, separators and comment marks get a
        // leading backslash, and anything outside printable ASCII becomes a unicode escape.
        StringBuffer sb = new StringBuffer();
        for (int ix = 0; ix < s.length(); ix++) {
            char aChar = s.charAt(ix);
            switch (aChar) {
              // Spaces are kept as they are, which is fine inside a value; a key that starts with
              // a space would lose it when the file is read back.
              case ' ':
                  sb.append(s.charAt(ix));
                  break;
              case '\\':sb.append('\\'); sb.append('\\');
                  break;
              case '\t':sb.append('\\'); sb.append('t');
                  break;
              case '\n':sb.append('\\'); sb.append('n');
                  break;
              case '\r':sb.append('\\'); sb.append('r');
                  break;
              case '\f':sb.append('\\'); sb.append('f');
                  break;
              case '=': //Fall through
              case ':': //Fall through
              case '#': //Fall through
              case '!':
                  sb.append('\\'); sb.append(s.charAt(ix));
                  break;
              default:
                  if (aChar < ' ' || aChar > '~') {
                      sb.append('\\');
                      sb.append('u');
                      sb.append(toHex(aChar >> 12 & 0xF));
                      sb.append(toHex(aChar >>  8 & 0xF));
                      sb.append(toHex(aChar >>  4 & 0xF));
                      sb.append(toHex(aChar >>  0 & 0xF));
                  } else {
                      sb.append(aChar);
                  }
            }
        }
        return sb.toString();
    }


    /* *
     * Convert a nibble to a hex character.
     *
     * @param nibble the nibble to convert.
     *
     * @return the converted char
     */
    private static char toHex(int nibble) {
        // The mask keeps the index within the 16-entry table whatever int is passed in.
        return hexDigit[(nibble & 0xF)];
    }


    /** A table of hex digits. */
    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Returns whether the jc server (as indicated by the configuration) is a
     * local process.
     * 
     * @return the boolean
     * @throws IOException the IO exception
     */
    public boolean isJCServerLocal() throws IOException {
        return InstallUtil.isLocalAddress(jchemServerHost.getUserInput());
    }


    /**
     * Checks for dba with create role privs.
     *
     * @return true, if successful
     * @throws SQLException the SQL exception
     */
    public boolean hasDbaWithCreateRolePrivs() throws SQLException {
        return hasDbaWithPrivileges("CREATE ROLE");
    }


    /**
     * Checks for dba with create public synonym privs.
     *
     * @return true, if successful
     * @throws SQLException the SQL exception
     */
    public boolean hasDbaWithCreatePublicSynonymPrivs() throws SQLException {
        return hasDbaWithPrivileges("CREATE PUBLIC SYNONYM");
    }


    /**
     * Checks for dba with certain privileges.
     *
     * @param privilege the privs
     * @return true, if there is a dba login that has at least one of the given privileges
     * @throws SQLException the SQL exception
     */
    public boolean hasDbaWithPrivileges(String ... privilege) throws SQLException {
        // False when no DBA login is given or when the DBA lacks every listed privilege; SQL
        // errors are still thrown.
        boolean hasReqDBA = true;
        if (!dbaLogin.hasUserInput()) {
            hasReqDBA = false;
        } else {
            try {
                checkDbaPrivileges(privilege);
            } catch (IllegalArgumentException iae) {
                hasReqDBA = false;
            }
        }
        return hasReqDBA;
    }


    /**
     * Returns if SqlPlus is to be used for installation related tasks that can
     * be carried out either by SqlPlus or JDBC. Set the property
     * <code>beldetia.jchem.cartridge.install.useSqlplus</code> to <code>true</code>
     * to make it true.
     * 
     * @return true, if successful
     */
    public boolean useSqlPlus() {
        final String useSqlPlus = System.getProperty(USE_SQLPLUS_KEY);
        // Only a case-insensitive "true" enables this; any other value, or none, means false.
        return useSqlPlus != null && Boolean.parseBoolean(useSqlPlus);
    }


    /**
     * Returns if loadjava tool is to be used for loading classes or PL/SQL
     * wrapper to the database. Set <code>beldetia.jchem.cartridge.install.useLoadjava</code> property to <code>true</code> 
     * to make it true. By default it is false.
     * 
     * @return true, if successful
     */
    public boolean useLoadjava() {
        final String useLoadjava = System.getProperty(USE_LOADJAVA_KEY);
        return Boolean.TRUE.toString().equalsIgnoreCase(useLoadjava);    
    }

    
    public boolean inheritingDBAPrivilegesRequiredForUpgrade() {
        // Requires databaseVersion to have been set, for example by a prior checkLogin; otherwise
        // this throws NullPointerException. Only version 12.1 returns true.
        if (databaseVersion[0] == 12 && databaseVersion[1] == 1) {
            return true;
        }
        return false;
    }
    
    
    
    public static void main(String[] args) {
        try {
            StringWriter writer = new StringWriter();
        // the parameters are written in the form of installation-parameters.xml
        XmlDelegate delegate = new XmlDelegate();
        delegate.parameters.addAll(new InstallParameters().persistentParameterList());
        JAXBContext context = JAXBContext.newInstance(XmlDelegate.class);
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(delegate, writer);
        System.out.println(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }


}
