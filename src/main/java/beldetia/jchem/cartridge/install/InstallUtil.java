/*
 * Supports installing the cartridge: it probes whether a server answers at an RMI address,
 * prepares Java permission grants and privilege checks against Oracle dictionary views, and
 * extracts one package body from the install script to reload it. Server probing starts in
 * checkJChemServer, falls back to a raw socket probe for servers without an RMI registry, and
 * reports a small set of status strings that waitForRmiServerToStart polls until the server is
 * current or time runs out. The SQL helpers take a Schema whose connection must already be open,
 * except userExists, which opens and closes its own DBA connection. The main method drives only
 * the package body reload path.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper methods for various purposes. It doesn't use Oracle classes.
 *
 */
public class InstallUtil {

    private static final Logger logger = Logger.getLogger(InstallUtil.class.getName());

    /**
     * Joined by getConcatenatedPrivileges into the action list "connect,resolve" of the socket
     * grant that getJavaPermGrantStmts builds; the collection is read-only.
     */
    public static final Collection<String> NEEDED_SOCKET_PRIVILEGES = Collections.unmodifiableCollection(
            Lists.newArrayList(
                    new String[] {
                        "connect",
                        "resolve"
                    }
            )
    );
    
    /**
     * Becomes the permission name of the second grant statement, which is given an empty action
     * string.
     */
    public static final Collection<String> NEEDED_SECURITY_PRIVILEGES = Collections.unmodifiableCollection(
            Lists.newArrayList(
                    new String[] {
                        "createAccessControlContext",
                    }
            )
    );

    public static final String SOCKET_PERMISSION_NAME = "java.net.SocketPermission";
    public static final String SECURITY_PERMISSION_NAME = "java.security.SecurityPermission";

    /**
     * The target user is disconnected first because Oracle refuses to drop a user that still has
     * open sessions; the name is concatenated unquoted into the statement.
     */
    public static void dropUser(Schema dbaSchema, Schema schema) throws SQLException {
        schema.disconnect();
        String sql = "drop user " + schema.getUsername() + " cascade";
        dbaSchema.executeSql(sql);
    }

    // Status values returned by checkJChemServer
    public final static String RUNNING_JCSRV_NONE = null;
    /**
     * The callers compare statuses by identity, so the exact shared instances returned here
     * matter, not just equal text.
     */
    public final static String RUNNING_JCSRV_CURRENT = "";
    public final static String RUNNING_JCSRV_UNKNOWN_SERVICE = "Unknown service";

    public static String checkJChemServer(String rmiServerDesc)
    throws NoSuchObjectException, NotBoundException {
        return checkJChemServer(new RmiServerDesc(rmiServerDesc));
    }
    /**
     * Returns RUNNING_JCSRV_CURRENT when the directory can be located, a version mismatch text
     * when versions differ, RUNNING_JCSRV_UNKNOWN_SERVICE for other I/O failures, or the result of
     * the socket probe when the RMI connection itself fails; NoSuchObjectException and
     * NotBoundException are passed on to the caller.
     */
    public static String checkJChemServer(RmiServerDesc rmiServerDesc)
    throws NoSuchObjectException, NotBoundException {
        String retVal = null;
        try {
            if(logger.isLoggable(Level.INFO)) {
                logger.info("Checking JChem Server at " + rmiServerDesc + "...");
            }
            // Bypassing the cache forces a fresh lookup, so each poll from waitForRmiServerToStart
            // sees the server's current state.
            new RmiDirectory(rmiServerDesc).locateBypassCache();
            retVal = RUNNING_JCSRV_CURRENT;
        } catch(VersionMismatchException vme) {
            if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "Exception while locating Directory", vme); }
            // rmi sevice fine, version mismatch
            retVal = vme.getMessage();
        } catch(ConnectException ce) {
            if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "Exception while locating Directory", ce); }
            // maybe it is an old jchemnet
            if(ce.getCause() instanceof java.net.ConnectException) {
                retVal = RUNNING_JCSRV_NONE;
            }
            // Whatever was assigned above, this branch returns the socket probe's answer, so a
            // server without an RMI registry can still be classified.
            return checkPreRmiRegistryDirectory(rmiServerDesc);
        } catch(java.rmi.ConnectIOException cioe) {
            if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "Exception while locating Directory", cioe); }
            // try if it is an old jchemnet
            return checkPreRmiRegistryDirectory(rmiServerDesc);
        } catch(NoSuchObjectException nsoe) {
            // Rethrown explicitly so that the broader IOException handler below does not turn
            // these into the unknown service status.
            throw nsoe;
        } catch(NotBoundException nbe) {
            throw nbe;
        } catch(IOException ioe) {
            if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "Exception while locating Directory", ioe); }
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch(Exception exception) {
            // Other exceptions count as a mismatch only if their normalized message contains
            // "JChem version mismatch"; anything else becomes an unchecked exception.
            String emsg = exception.getMessage();
            emsg = hackVersionMismatchMessage(emsg);
            if(emsg.indexOf("JChem version mismatch") == -1) {
                throw new RuntimeException(exception);
            } else {
                retVal = emsg;
            }
        }

        if(logger.isLoggable(Level.FINER)) logger.finer("returning: "+retVal);
        return retVal;
    }

    /**
     * Polls every 100 ms until the check reports RUNNING_JCSRV_CURRENT; at least one check always
     * runs, and the timeout is tested only after a check that did not succeed.
     */
    public static void waitForRmiServerToStart(RmiServerDesc rmiServerDesc,
                                               long timeOut)
    throws InterruptedException {
        long start = System.currentTimeMillis();
        long now = start;

        while(true) {
            String status = null;
            try {
                String serverStatus = InstallUtil.checkJChemServer(rmiServerDesc);

                // Identity comparisons against the status constants; any other returned string,
                // including a version mismatch text, ends the wait with an exception instead of
                // retrying.
                if (serverStatus == RUNNING_JCSRV_CURRENT) {
                    break;
                } else if (serverStatus == RUNNING_JCSRV_NONE) {
                    status = "RUNNING_JCSRV_NONE";
                } else if (serverStatus == RUNNING_JCSRV_UNKNOWN_SERVICE) {
                    status = "RUNNING_JCSRV_UNKNOWN_SERVICE";
                } else if (serverStatus == null) {
                    throw new RuntimeException("Version mismatch");
                } else {
                    throw new RuntimeException("Unknown status: " + serverStatus);
                }
            } catch(NoSuchObjectException nsoe) {
                status = "NoSuchObjectException";
            } catch(NotBoundException nbe) {
                status = "NotBoundException";
            }

            if(logger.isLoggable(Level.INFO)) {
                logger.info(status);
            }

            // Elapsed time is measured from the first check; with timeOut 1000 the loop throws on
            // the first pass where more than 1000 ms have passed since start.
            if ((now - start) > timeOut) {
                throw new RuntimeException(
                        "Timed out in waiting for JChem Cartridge server to come"
                        + " up: " + timeOut + " milliseconds");
            }
            Thread.sleep(100L);

            now = System.currentTimeMillis();
        }
    }

    /**
     * Get the status of a RMI Directory of an old version of JChem.
     *
     * @return
     *    <dl>
     *    <dt>RUNNING_JCSRV_UNKNOWN_SERVICE:</dt><dd><code>"Unknown service"</code>
     *                      the service is not responding in a HttpServerMessage way</dd>
     *    <dt>exception:</dt><dd>a not handled exception is thrown</dd>
     *    </dl>
     */
    private static String checkPreRmiRegistryDirectory(RmiServerDesc rmiServerDesc)
        throws NoSuchObjectException

    {
        // Maps socket level failures to statuses: a refused connection means no server, while a
        // timeout, a corrupted stream or an early end of stream means something else is listening
        // there.
        String retVal = null;
        try {
            // Succeeding here is an error case, because a pre-registry directory reporting the
            // same version is not expected.
            RmiDirectory.locateViaSocket(rmiServerDesc, 10000);
            // it is only possible if we are connecting to an older version of JChem
            throw new RuntimeException("Pre-RmiRegistry Directory found with same version!");
        } catch(VersionMismatchException vme) {
            retVal = vme.getMessage();
        } catch(java.net.ConnectException ce) {
            retVal = RUNNING_JCSRV_NONE;
        } catch(SocketTimeoutException ste) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch(StreamCorruptedException sce) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch(EOFException eofe) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch(NoSuchObjectException nsoe) {
            throw nsoe;
        } catch(Exception exception) {
            String emsg = exception.getMessage();
            emsg = hackVersionMismatchMessage(emsg);
            if(emsg.indexOf("JChem version mismatch") == -1) {
                throw new RuntimeException("Unable to connect to RMI service: "+rmiServerDesc,exception);
            } else {
                retVal = emsg;
            }
        }
        return retVal;
    }

    /**
     * Normalizes a message so the "JChem version mismatch" test can match it: null becomes an
     * empty string, the first "in Oracle" becomes "required" and every "RMI" becomes "JChem", so
     * "RMI version mismatch in Oracle" turns into "JChem version mismatch required".
     */
    private static String hackVersionMismatchMessage(String emsg) {
        if (emsg == null) {
            return "";
        }
        return emsg.replaceFirst("in Oracle","required").replace("RMI","JChem");
    }

    /**
     * Loads specified jar into Oracle's database.
     *
     */
    static void loadJarFileIntoOracle(String jarfile, Schema schema, boolean useLoadjava)
    throws IOException, InterruptedException, SQLException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Loading jar file " + jarfile + " into " + schema.getUsername() + "'s schema...");
        }

        // Loading is delegated entirely to the schema; the useLoadjava flag is not read in this
        // method.
        schema.loadJar(jarfile);
    }

    /**
     * Builds two dbms_java.grant_permission calls with all values concatenated into the text; for
     * example "sys as sysdba", host "h" and port "1099" give a socket grant for 'SYS' on 'h:1099'
     * with actions 'connect,resolve', plus a security grant with an empty action.
     */
    public static List<String> getJavaPermGrantStmts(String targetUser,
                                                     String jchemServerHost,
                                                     String jchemServerPort) {
        List<String> stmts = new ArrayList<String>();
        // The login is normalized first, so a SYSDBA login is granted as SYS and the name is
        // upper-cased before it goes into the statement.
        targetUser = trimSYSLogin(targetUser).toUpperCase();
        String socketPerm = "call dbms_java.grant_permission('" +
                            targetUser + "', '" +
                            SOCKET_PERMISSION_NAME + "', '" +
                            jchemServerHost + ":" +
                            jchemServerPort + "',  '" +
                            getConcatenatedPrivileges(NEEDED_SOCKET_PRIVILEGES) + "')";
        stmts.add(socketPerm);
        String securityPerm = "call dbms_java.grant_permission('" +
                            targetUser + "', '" +
                            SECURITY_PERMISSION_NAME + "', '" +
                            getConcatenatedPrivileges(NEEDED_SECURITY_PRIVILEGES) +
                            "', '')";
        stmts.add(securityPerm);

        return stmts;
    }

    /**
     * Tells whether connecting to the given address reaches this process: it listens on a free
     * port, connects to that address and port, and returns true only if its own listener accepted
     * the connection.
     */
    public static boolean isLocalAddress(String address) throws IOException {
        final boolean[] reached = new boolean[] {false};
        // Port 0 lets the system choose a free port; the socket is already listening, so a
        // connection made before accept() is called still waits in the queue.
        final ServerSocket serverSocket = new ServerSocket(0);
        try {
            // Closing the server socket after 5 seconds unblocks the acceptor's accept() if no
            // connection ever arrives, so acceptor.join() below cannot hang.
            Thread timer = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            if(logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "-", e);
                            }
                        } finally {
                            try {
                                serverSocket.close();
                            } catch(IOException ioe) {
                                if(logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "-", ioe);
                                }
                            }
                        }
                    }
                };

            final int port = serverSocket.getLocalPort();

            final CountDownLatch startSignal = new CountDownLatch(1);
            Thread acceptor = new Thread() {
                public void run() {
                    try {
                        startSignal.countDown();
                        Socket s = serverSocket.accept();
                        // Written by the acceptor thread and read only after acceptor.join(),
                        // which makes the write visible to the calling thread.
                        reached[0] = true;
                        s.close();
                    } catch (java.net.UnknownHostException uhe) {
                        if(logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "-", uhe);
                        }
                    } catch (IOException ioe) {
                        if(logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "-", ioe);
                        }
                    } catch (Throwable t) {
                        if(logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Error while probing JChem Server host",
                                       t);
                        }
                    }
                }
            };
            acceptor.start();
            timer.start();
            
            try {
                // The latch only guarantees that the acceptor thread is running; the connect
                // attempt works even if accept() has not yet been reached.
                startSignal.await();
                Socket s = new Socket(address, port);
                try {
                    InputStream input = s.getInputStream();
                    try {
                        // The acceptor closes its end right after accepting, so a read of -1 (end
                        // of stream) is the expected result; any other value is only logged.
                        int count = input.read();
                        if (count != -1) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.warning("Reading from test socket returned " +
                                               count + ", whereas -1 was expected.");
                            }
                        }
                    } finally {
                        input.close();
                    }
                } finally {
                    s.close();
                }
            } catch(java.net.NoRouteToHostException nrthe) {
                if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "exception", nrthe); }
                System.err.println("NoRouteToHostException while probing JChem " +
                                   "Server host. Assuming firewall.");
            } catch(java.net.ConnectException ce) {
                if(logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "exception", ce); }
            } catch (Throwable t) {
                if(logger.isLoggable(Level.SEVERE)) { logger.log(Level.SEVERE, "error", t); }
                System.err.println(t);
            }
            
            // Interrupting the timer makes its finally block close the server socket at once,
            // ending a still pending accept instead of waiting the full 5 seconds.
            timer.interrupt();
            try {
                acceptor.join();
            } catch(InterruptedException ex) {
                if(logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "-", ex);
                }
            }
            try {
                timer.join();
            } catch(InterruptedException ex) {
                if(logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "-", ex);
                }
            }
            return reached[0];
        } finally {
            // Closes the socket even if thread setup fails; a second close after the timer's close
            // has no further effect.
            serverSocket.close();
        }
    }

    /**
     * Connection details come from the install parameters, while login, password and the DBA flag
     * vary by caller, so the same settings can open a DBA or an owner schema.
     */
    public static Schema createSchema(InstallParameters ip,
                                      ConfigurationParameter login,
                                      ConfigurationParameter password,
                                      boolean isDBA) {
        return new Schema(
            ip.oracleHost.getUserInput(),
            ip.oracleListenerPort.getUserInput(),
            ip.oracleInstanceName.getUserInput(),
            login.getUserInput(),
            password.getUserInput(),
            ip.jccOwnerLogin.getUserInput(),
            isDBA,
            ip.oracleConnectionType.getUserInput()
        );
    }

    /**
     * Checks if all of required privileges are present, using the
     * user_sys_privs and role_sys_privs views of the given schema.
     *
     * @throws IllegalArgumentException if any of the privileges is missing
     */
    public static void checkPrivileges(Schema schema, String[] privileges)
    throws SQLException {
        // All missing privileges are collected before throwing, so a single message lists every
        // one of them; an empty privileges array never throws.
        Set<String> notFound = new HashSet<String>();

        // check if these privileges are in user_sys_privs or role_sys_privs
        Set<String> userPrivileges = getPrivilegesByView(schema, "user_sys_privs");
        // The direct grants and the grants received through roles are merged into one set, so a
        // privilege from either source satisfies the check.
        userPrivileges.addAll(getPrivilegesByView(schema, "role_sys_privs"));

        for (int i = 0; i < privileges.length; i++) {
            // Required names are upper-cased so "create table" matches the dictionary value
            // "CREATE TABLE".
            String priv = privileges[i].toUpperCase();
            if (!userPrivileges.contains(priv)) {
                notFound.add(priv);
            }
        }

        if(notFound.size() > 0) {
            throw new IllegalArgumentException(schema.getUsername().toUpperCase() +
                " doesn't have the following required privilege(s): " + notFound);
        }
    }

    private static Set<String> getPrivilegesByView(Schema schema, String privilegView)
    throws SQLException {
        Set<String> privset = new HashSet<String>();
        // The view name is concatenated into the query, so callers pass fixed names; the shown
        // callers pass only user_sys_privs and role_sys_privs.
        String sql = "select privilege from " + privilegView;
        Connection conn = schema.getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    privset.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
        return privset;
    }
   
    /**
     * Throws IllegalArgumentException unless user_java_policy has at least one enabled GRANT row
     * of the given type whose name contains hostName and, when given, whose grantee and action
     * contain the other arguments.
     */
    public static void checkJavaPrivilege(Schema schema,
                                          String typeName, 
                                          String hostName, 
                                          String action,
                                          String granteeName) throws SQLException {
        // The optional clauses are appended in the order grantee, then action, and the binds below
        // must follow that same order; with granteeName null and action "connect", the binds are 1
        // typeName, 2 hostName and 3 "connect".
        String sql = "select count(*) from user_java_policy where " + 
            "kind = 'GRANT' and type_name = ? " +
            "and name like '%' || ? || '%' " + 
            (granteeName == null ?
                "" : "and upper(grantee_name) like upper('%' || ? || '%')") + 
            (action == null ? 
                "" : "and action like '%' || ? || '%'") + 
            " and enabled = 'ENABLED'";
        if (logger.isLoggable(Level.FINER)) logger.finer("sql=" + sql);

        PreparedStatement stmt = schema.getConnection().prepareStatement(sql);
        try {
            int idx = 1;
            stmt.setString(idx++, typeName);
            stmt.setString(idx++, hostName);
            if (granteeName != null) {
                // The grantee is normalized the same way as in getJavaPermGrantStmts, so "SYS AS
                // SYSDBA" is looked up as SYS.
                stmt.setString(idx++, trimSYSLogin(granteeName));
            }
            if (action != null) {
                stmt.setString(idx++, action);
            }
            ResultSet rs = stmt.executeQuery();
            try {
                // count(*) always returns exactly one row, so next() is not checked.
                rs.next();
                if (rs.getInt(1) < 1) {
                    throw new IllegalArgumentException(schema.getUsername() + 
                        " doesn't have " + typeName + " for " + hostName + 
                        (granteeName == null ? "" : " to " + granteeName) + 
                        (action == null ? "" : " to " + action));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Opens its own DBA connection from the install parameters and always disconnects it, even if
     * the query fails.
     */
    public static boolean userExists(InstallParameters ip,
                                     ConfigurationParameter login)
    throws SQLException {
        boolean userExists = false;

        Schema dbaSchema = createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        dbaSchema.connect();
        try {
            String sql = "select count(*) from dba_users where username = ?";
            PreparedStatement stmt = dbaSchema.getConnection().prepareStatement(sql);
            try {
                // Upper-cased because Oracle stores unquoted user names in upper case in
                // dba_users.
                stmt.setString(1, login.getUserInput().toUpperCase());
                ResultSet rs = stmt.executeQuery();
                try {
                    rs.next();
                    userExists = rs.getInt(1) > 0;
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }

        } finally {
            dbaSchema.disconnect();
        }
        return userExists;
    }

    /**
     * Maps a SYSDBA login such as " sys as SYSDBA " to "SYS" for use as a plain user name; any
     * other name is returned exactly as given, without trimming or case change; null is rejected.
     */
    public static String trimSYSLogin(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username must not be null");
        }
        if (username.toUpperCase().trim().equals("SYS AS SYSDBA")) {
            return "SYS";
        }
        return username;
    }

    /**
     * Reads jchem_cart.sql from the working directory, writes a prepared copy with the suffix "_i"
     * next to it, cuts out the core package body and compiles it through a connection opened with
     * the given credentials; only bodyOnly true is supported.
     */
    public static void reloadCoreIntoOracle(
        String login, String password, boolean bodyOnly
    ) throws Exception {
        if (!bodyOnly) {
            throw new UnsupportedOperationException(
                "Only loading body is supported"
            );
        }

        File cartHomeDir = new File(System.getProperty("user.dir"));
        File hackedJChemCartFile = new File(
            cartHomeDir, JCART_SQL_FILE_NAME + "_i"
        );
        // The prepared copy, not the original script, is what trimToCoreBody reads, so the body is
        // taken from the script after ChUrl has processed it for this login.
        ChUrl.prepareSqlScript(
            login,
            new File(cartHomeDir, JCART_SQL_FILE_NAME),
            hackedJChemCartFile
        );
        File pkgBodyFile = trimToCoreBody(hackedJChemCartFile);
        
        JccConfig jccConfig = JccConfig.getInstance();
        // The configuration is loaded before getUrl() is read, because the database URL comes from
        // it.
        jccConfig.load();
        Connection conn = ConnectUtil.getConnection(
            jccConfig.getUrl(), login, password
        );
        try {
            beldetia.jchem.cartridge.install.schema.PlSqlLoader loader =
                new beldetia.jchem.cartridge.install.schema.PlSqlLoader(conn);
            loader.load(pkgBodyFile.getCanonicalPath());
        } finally {
            conn.close();
        }
    }

    static final String JCART_SQL_FILE_NAME = "jchem_cart.sql";

    /**
     * Copies lines from the first one starting with "create or replace package body
     * jchem_core_pkg" through the one starting with "end jchem_core_pkg;", comparing without case,
     * then appends "/" and "show errors"; it writes to jchem_core_pkg_body.sql in the working
     * directory and overwrites any existing file.
     */
    private static File trimToCoreBody(File hackedJChemCartFile)
    throws IOException {
        final String lineSeparator =
            System.getProperty("line.separator");
        final File coreBodyFile =
            new File("jchem_core_pkg_body.sql");
        Writer writer = new FileWriter(coreBodyFile);
        try {
            BufferedReader reader =
                new BufferedReader(
                new InputStreamReader(
                new FileInputStream(hackedJChemCartFile)
            ));
            try {
                boolean inThere = false;
                for (
                    String line = reader.readLine();
                    line != null;
                    line = reader.readLine()
                ) {
                    // Lines are matched only at their start, so a header or end line with leading
                    // spaces is not recognized; with no header the output is empty, and with no
                    // end line everything up to the end of the file is copied without the
                    // terminator.
                    if (inThere) {
                        writer.write(line);
                        writer.write(lineSeparator);
                        if (
                            line.toLowerCase().startsWith(
                                "end jchem_core_pkg;"
                            )
                        ) {
                            writer.write("/");
                            writer.write(lineSeparator);
                            writer.write("show errors");
                            writer.write(lineSeparator);
                            // Stops after the first complete body, so anything later in the script
                            // is ignored.
                            break;
                        }
                    } else {
                        if (
                            line.toLowerCase().startsWith(
                                "create or replace package body jchem_core_pkg"
                            )
                        ) {
                            writer.write(line);
                            writer.write(lineSeparator);
                            inThere = true;
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            writer.close();
        }
        return coreBodyFile;
    }

    /**
     * Accepts only the command "reload-core-pkg-body", asks for the owner login and password, and
     * reloads the package body; any failure prints the stack trace and exits with status 1.
     */
    public static void main(String[] args) {
        try {
            if (args.length < 1) {
                throw new IllegalArgumentException("No command specified!");
            } else {
                if (
                    !args[0].equals("reload-core-pkg-body")
                ) {
                    throw new IllegalArgumentException(
                        "Unsupported command: " + args[0]
                    );
                }
            }
            InstallParameters ip = new InstallParameters();
            beldetia.jchem.cartridge.config.io.UserIO cmdLine =
                new CmdLineUserIO();
            cmdLine.queryParameterValue(ip.jccOwnerLogin);
            cmdLine.queryPassword(ip.jccOwnerPassword);
            reloadCoreIntoOracle(
                ip.jccOwnerLogin.getUserInput(),
                ip.jccOwnerPassword.getUserInput(),
                true
            );
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Collects the textual form of every address on every network interface, whether the interface
     * is up or down and including loopback addresses.
     */
    public static List<String> getLocalIpAddresses() throws SocketException {
        List<String> addresses = new ArrayList<String>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while(interfaces.hasMoreElements()) {
            Enumeration<InetAddress> inetAddresses = interfaces.nextElement().getInetAddresses();
            while(inetAddresses.hasMoreElements()) {
                addresses.add(inetAddresses.nextElement().getHostAddress());
            }
        }        
        return addresses;        
    }
    
    /**
     * Joins the names with commas and no spaces, in the collection's order; an empty collection
     * gives an empty string.
     */
    private static String getConcatenatedPrivileges(Collection<String> privileges) {
        StringBuffer allPrivilegesString = new StringBuffer();
        boolean first = true;

        for (String privilege : privileges) {
            if (!first) {
                allPrivilegesString.append(",");
            } else {
                first = false;
            }
            allPrivilegesString.append(privilege);
        }

        return allPrivilegesString.toString();
    }
}
