package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.PropertiesUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.io.UserIO.MessageType;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs the JChem Cartridge from the command line: asks for the parameters (or reads them
 * from a file for an unattended run), checks them against the database, starts the JChem Server
 * and installs the cartridge into its owner schema.
 * <p>
 * Options: <code>--unattended &lt;file&gt;</code> answers from a properties file (parameter name
 * = answer); <code>--jcserver-only</code> only configures the JChem Server;
 * <code>--skip-privilege-checks</code>; <code>--userio &lt;class&gt;</code> another
 * {@link UserIO} with a constructor without arguments.
 */
public class InstallCmdLine {
    private static final Logger logger = Logger.getLogger(InstallCmdLine.class.getName());

    /**
     * The default is the terminal. The options below replace it, and the last of --unattended and
     * --userio wins.
     */
    protected UserIO userIO = new CmdLineUserIO();
    /** Tasks left to the user, shown at the end. */
    protected List<String> postInstallTasks = new ArrayList<String>();
    protected boolean jcServerOnly;
    protected boolean skipPrivilegeChecks;
    /** The file of an unattended run's answers, or null. */
    protected String unattendedParamFile;
    /**
     * This is set only when this program started the server, so stopJChemServer leaves an already
     * running server alone.
     */
    private ServerCtrl serverCtrl;

    public InstallCmdLine(String[] args)
            throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Options are read in order. An option that takes a value consumes the next argument, and
        // a missing value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--unattended")) {
                unattendedParamFile = args[++i];
                Properties answers = new Properties();
                try (InputStream in = new FileInputStream(unattendedParamFile)) {
                    answers.load(in);
                }
                userIO = new PropertiesUserIO(answers);
            } else if (a.equals("--jcserver-only")) {
                jcServerOnly = true;
            } else if (a.equals("--skip-privilege-checks")) {
                skipPrivilegeChecks = true;
            } else if (a.equals("--userio")) {
                // The class needs an accessible constructor without arguments and must implement
                // UserIO, or the cast throws ClassCastException.
                userIO = (UserIO) Class.forName(args[++i]).newInstance();
            } else {
                throw new IllegalArgumentException("Unknown option: " + a + "\nOptions: [--unattended <file>] "
                        + "[--jcserver-only] [--skip-privilege-checks] [--userio <class>]");
            }
        }
    }

    public UserIO getUserIO() {
        return userIO;
    }

    protected void msg(String message) {
        userIO.displayMessage(MessageType.INFO, message);
    }

    protected void warn(String message) {
        userIO.displayMessage(MessageType.WARNING, message);
    }

    protected void err(String message) {
        userIO.displayMessage(MessageType.ERROR, message);
    }

    protected boolean promptForYesNo(String name, String description, boolean defaultYes) throws IOException {
        return userIO.promptForYesNo(ConfigurationParameter.createYesNo(name, description, defaultYes));
    }

    /** Lists the answers and asks whether to go on with the operation. */
    protected boolean confirmUserInput(String opname) throws IOException {
        userIO.displayUserInput(opname);
        // The question's name comes from the operation: "Installation" gives confirm.installation,
        // which an answers file can set.
        return promptForYesNo("confirm." + opname.toLowerCase(),
                "Do you want to proceed with the " + opname.toLowerCase() + "?", true);
    }

    /**
     * Asks whether a schema that is not empty may be dropped and created anew (done later, by the
     * install or upgrade).
     *
     * @throws InstallationException with the given status if not
     */
    protected void confirmToDropRecreateSchema(ConfigurationParameter question, String schemaName,
            InstallationStatus statusIfNot) throws IOException, InstallationException {
        if (!userIO.promptForYesNo(question)) {
            throw new InstallationException("The schema " + schemaName + " is not empty.", statusIfNot);
        }
    }

    /**
     * Asks whether the objects of a schema that is not empty may be dropped, and drops them.
     *
     * @throws InstallationException with the given status if not
     */
    protected void confirmToEmptySchema(ConfigurationParameter question, Schema schema,
            InstallationStatus statusIfNot) throws IOException, InstallationException, SQLException {
        if (!userIO.promptForYesNo(question)) {
            throw new InstallationException("The schema " + schema.getUsername() + " is not empty.", statusIfNot);
        }
        // Objects are dropped only after a yes. A no leaves the schema untouched.
        schema.makeEmpty();
    }

    /** Asks for the parameters of an installation and checks them. */
    protected void getParams(InstallParameters ip) throws Exception {
        // The DBA login is asked first because it decides later whether the owner schema and the
        // role may be created.
        getOracleParams(ip);
        // With --jcserver-only no DBA login is asked, so no schema or role is marked for creation.
        if (!jcServerOnly) {
            getCheckDbaLogin(ip);
        }
        checkJccOwnerSchema(ip);
        getStructureCacheId(ip);
        getXclassPath(ip);
        getCheckJChemServerParams(ip);
        // The parameters are stored before the server is started, and stored again at the end of
        // install.
        ip.store();
        checkStartNewJChemServer(ip, true);
        // With --jcserver-only the role and synonym questions are skipped.
        if (jcServerOnly) {
            return;
        }
        getBasicJccRoleName(ip);
        userIO.queryParameterValue(ip.createPublicSynonyms);
    }

    /** The database's address. */
    protected void getOracleParams(InstallParameters ip) throws IOException {
        userIO.queryParameterValue(ip.oracleConnectionType);
        // Host and port are asked only for connection types that need them.
        if (beldetia.jchem.cartridge.util.connection.ConnectionString
                .getConnectionType(ip.oracleConnectionType.getUserInput()).askForHost()) {
            userIO.queryParameterValue(ip.oracleHost);
            userIO.queryParameterValue(ip.oracleListenerPort);
        }
        userIO.queryParameterValue(ip.oracleInstanceName);
    }

    /** The DBA login ("!" for none), asked again until it works; unattended, a failure ends the run. */
    protected void getCheckDbaLogin(InstallParameters ip) throws IOException, SQLException {
        while (true) {
            userIO.queryParameterValue(ip.dbaLogin);
            // No DBA login ends the loop, and no password is asked.
            if (!ip.dbaLogin.hasUserInput()) {
                return;
            }
            userIO.queryPassword(ip.dbaPassword);
            // With --skip-privilege-checks the login is not tried.
            if (skipPrivilegeChecks) {
                return;
            }
            try {
                ip.checkDbaLogin();
                return;
            } catch (IllegalArgumentException | SQLException e) {
                warn("Error: " + e.getMessage());
                // Unattended, the answers file would give the same answer forever, so the error
                // ends the run.
                if (unattendedParamFile != null) {
                    throw e;
                }
            }
        }
    }

    /**
     * The cartridge owner's login; whether the schema exists (or, with a DBA, is to be created)
     * is checked.
     */
    protected void checkJccOwnerSchema(InstallParameters ip) throws Exception {
        while (true) {
            userIO.queryParameterValue(ip.jccOwnerLogin);
            userIO.queryPassword(ip.jccOwnerPassword);
            boolean hasDba = ip.dbaLogin.hasUserInput();
            // With a DBA login and no such user, the schema is marked for creation and the login
            // is not checked.
            if (hasDba && !InstallUtil.userExists(ip, ip.jccOwnerLogin)) {
                ip.createJccOwnerSchema = true;
                return;
            }
            try {
                ip.checkJCartOwnerLogin();
                return;
            } catch (IllegalArgumentException iae) {
                if (!handleJCartOwnerLoginCheckFailure(ip, iae)) {
                    throw iae;
                }
            } catch (SQLException e) {
                // SQL failures are shown like argument failures. If the run ends, the original
                // SQLException is thrown.
                if (!handleJCartOwnerLoginCheckFailure(ip, new IllegalArgumentException(e.getMessage(), e))) {
                    throw e;
                }
            }
        }
    }

    /**
     * Tells the failure of the owner's login check; true to ask again, false (unattended, where the
     * answers file gives the same answer again) to end the run.
     */
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip, IllegalArgumentException iae) {
        warn("Error: " + iae.getMessage());
        return unattendedParamFile == null;
    }

    protected void getStructureCacheId(InstallParameters ip) throws Exception {
        userIO.queryParameterValue(ip.structureCacheId);
    }

    protected void getXclassPath(InstallParameters ip) throws IOException {
        userIO.queryParameterValue(ip.xclasspath);
    }

    /** The JChem Server's address and memory. */
    protected void getCheckJChemServerParams(InstallParameters ip) throws IOException {
        userIO.queryParameterValue(ip.jchemServerHost);
        while (true) {
            userIO.queryParameterValue(ip.jchemServerPort);
            try {
                int port = Integer.parseInt(ip.jchemServerPort.getUserInput().trim());
                // Only 1 to 65535 is accepted after trimming, so "0", "65536" or "abc" is asked
                // again.
                if (port > 0 && port < 65536) {
                    break;
                }
            } catch (NumberFormatException e) {
                // asked again below
            }
            warn("Invalid port number: " + ip.jchemServerPort.getUserInput());
        }
        userIO.queryParameterValue(ip.jchemServerMaxmem);
    }

    /**
     * Starts the JChem Server of this installation if it runs on this machine and none answers
     * at its address yet; with <code>freePort</code> another port is taken if the default one is
     * in use.
     */
    protected void checkStartNewJChemServer(InstallParameters ip, boolean freePort) throws Exception {
        // A remote server is left to the user, and nothing is started or checked.
        if (!ip.isJCServerLocal()) {
            msg("The JChem Server at " + ip.jchemServerHost.getUserInput() + " is to be started by hand.");
            return;
        }
        RmiServerDesc desc = ip.getRmiLocator();
        String status = InstallUtil.checkJChemServer(desc);
        // Only the RUNNING_JCSRV_CURRENT status counts as running. Any other status leads to a
        // start here.
        if (status == InstallUtil.RUNNING_JCSRV_CURRENT) {
            msg("JChem Server is running at " + desc + ".");
            return;
        }
        // The server is kept so the finally block in install stops it again.
        serverCtrl = new ServerCtrl(ip);
        if (freePort) {
            serverCtrl.startCheckPort();
        } else {
            serverCtrl.start();
        }
        // This waits up to 60000 ms. The locator is read again because the start may have moved to
        // another port.
        InstallUtil.waitForRmiServerToStart(ip.getRmiLocator(), 60000);
        msg("JChem Server started at " + ip.getRmiLocator() + ".");
    }

    /** Stops the JChem Server this program started, if any. */
    protected void stopJChemServer() throws IOException, InterruptedException {
        if (serverCtrl != null) {
            serverCtrl.stop();
            // The field is cleared so that a second call does nothing.
            serverCtrl = null;
        }
    }

    protected void getBasicJccRoleName(InstallParameters ip) throws Exception {
        userIO.queryParameterValue(ip.basicJccRole);
        // Only with a DBA login is a missing role marked for creation.
        if (ip.dbaLogin.hasUserInput() && !ip.basicJccRoleExists()) {
            ip.createJccBasicRole = true;
        }
    }

    /** Runs the installation. */
    public void install() throws Exception {
        InstallParameters ip = new InstallParameters();
        // The finally block stops a server this run started, whether the install succeeded, was
        // cancelled or failed.
        try {
            ip.skipPrivilegeChecks = skipPrivilegeChecks;
            getParams(ip);
            if (!confirmUserInput("Installation")) {
                throw new InstallationException(InstallationStatus.USER_CANCELLED);
            }
            if (!jcServerOnly) {
                Installer installer = new Installer(ip);
                installer.install();
                postInstallTasks.addAll(installer.tasksLeftForUser);
            }
            // The parameters are stored again so answers gathered after the first store are kept
            // too.
            ip.store();
        } finally {
            stopJChemServer();
        }
        // Deferred tasks are reported through an exception, which main turns into the task list
        // without an exit code.
        if (!postInstallTasks.isEmpty()) {
            throw new InstallationException(InstallationStatus.COMPLETED_WITH_DEFERRED_TASKS);
        }
    }

    public static void main(String[] args) {
        // This is used for error output if parsing the arguments fails before the chosen UserIO
        // exists.
        UserIO userIO = new CmdLineUserIO();
        try {
            InstallCmdLine cmd = new InstallCmdLine(args);
            userIO = cmd.getUserIO();
            try {
                cmd.install();
                userIO.displayStatusMessage("Installation", InstallationStatus.COMPLETED);
            } catch (InstallationException e) {
                // Deferred tasks count as success: they are listed and the program ends normally.
                if (e.getStatus() == InstallationStatus.COMPLETED_WITH_DEFERRED_TASKS) {
                    userIO.displayStatusMessage("Installation", cmd.postInstallTasks);
                } else {
                    userIO.displayStatusMessage("Installation", e.getStatus());
                    // The exit code is the status's ordinal, so reordering InstallationStatus
                    // changes the codes that scripts see.
                    System.exit(e.getStatus().ordinal());
                }
            }
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", t);
            }
            userIO.displayError(t);
            // Any other failure, bad options included, exits with UNKNOWN's ordinal.
            System.exit(InstallationStatus.UNKNOWN.ordinal());
        }
    }
}
