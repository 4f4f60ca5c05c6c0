/*
 * Installs the cartridge into an Oracle schema in a fixed order driven by install(). The
 * constructor builds a DBA schema handle only when a DBA login other than "!" was entered, and
 * hasDba() gates every DBA-only step on that handle. install() makes sure the owner schema exists
 * and is empty, sets up the basic role and checks the RMI server. It then loads jars and PL/SQL,
 * registers the RMI locator and cache id, checks the reported version, creates public synonyms and
 * grants role privileges. Steps that need the user, such as synonym creation without DBA rights,
 * are added to tasksLeftForUser instead.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.PlSqlLoader;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JChem Cartridge installer class. 
 */
public class Installer {

    /**
     * Event logger.
     */
    public static final Logger logger = Logger.getLogger(Installer.class.getName());

    /**
     * Name of the prepared copy of the core PL/SQL script.
     */
    public static final String HACKED_JCHEM_CART_SQL_FILE = "jchem_cart.sql_i";

    /**
     * Paths relative to ip.jchemHome; loadJCartIntoOracle loads them into the owner schema in this
     * array order.
     */
    private static final String[] jcartSources = {
        "lib" + File.separator + "com.beldetia-jchem-cartridge-oraresident.jar",
        "lib" + File.separator + "com.beldetia-jchem-cartridge-shared.jar",
        "lib" + File.separator + "com.beldetia-jchem-cachereg-common.jar",
        "lib" + File.separator + "com.beldetia-jchem-persist-common.jar"};
    /**
     * Script names under the cartridge directory of jchemHome; loadOtherPlSql runs them after the
     * core script, in array order.
     */
    public static final String[] OTHER_PLSQL_SCRIPTS = {
        "jchem_util.sql", 
        "jchem_opti.sql",
        "idx_analyse.sql",
        "privman.sql",
        "jchem_calibration.sql"
    };
    /**
     * Tells user what to do after config ready.
     */
    protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();
    /**
     * Parameters set by admin user.
     */
    protected InstallParameters ip;
    /**
     * DBA connection.
     */
    protected Schema dbaSchema;
    /**
     * JChem DB schema.
     */
    public Schema jcartOwnerSchema;

    /**
     * The DBA handle stays null when no DBA login was entered or when the login is "!", which
     * makes hasDba() false. The owner handle is always created, with false as the last argument
     * where the DBA handle passes true.
     */
    public Installer(InstallParameters ip) {
        this.ip = ip;
        if (ip.dbaLogin.hasUserInput() 
                && !ip.dbaLogin.getUserInput().equals("!")) {
            dbaSchema = InstallUtil.createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        }
        jcartOwnerSchema = InstallUtil.createSchema(ip, ip.jccOwnerLogin,
                ip.jccOwnerPassword, false);
    }

    /**
     * Installs the cartridge into the schema, registers the JChem Server and tests the connection.
     */
    public void install() throws Exception {
        // Only the DBA connection is opened here; the owner schema is connected later, by
        // setupConnectJCartOwnerSchema or loadPlSql.
        if (hasDba()) {
            dbaSchema.connect();
        }
        // The outer finally disconnects the DBA schema even when any later step throws.
        try {
            makeSureHaveEmptyInstallationSchema();
            makeSureHaveJccBasicRole();
            // Runs before any jar or script is loaded, so an unreachable server ends the install
            // before those loads.
            patientlyCheckJChemServer();
            // From here on the owner schema may hold an open connection, so the inner finally
            // disconnects it whatever fails.
            try {
                installIntoSchema();
                registerRmiLocator();
                registerCacheId();
                test();
                // Paired with the revoke in the finally below, so the inherit privilege is removed
                // even when synonym creation throws.
                grantInheritDBAPrivilegesMaybe();
                try {
                    createPublicSynonyms();
                } finally {
                    revokeInheritDBAPrivilegesMaybe();
                }
                // Runs as the owner schema; a null role name turns it into a logged no-op.
                grantBasicJccPrivilegesByJCartOwner(ip.basicJccRole.getUserInput());
                createLicenseDir();
            } finally {
                // Disconnect from DB schema.
                jcartOwnerSchema.disconnect();
            }
                                
        } finally {
            if (hasDba()) {
                dbaSchema.disconnect();
            }
        }
        
    }

    /**
     * Creates "licenses" relative to the working directory when it is absent; an exception from
     * mkdirs is only logged at INFO and does not stop the install.
     */
    private void createLicenseDir() throws Exception {
        String licenseDir = "licenses";
        if (licenseDir != null) {
            File f = new File(licenseDir);
            if (!f.exists()) {
                try {
                    f.mkdirs();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "license directory could not be " +
                                "created to " + licenseDir + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Chooses one of three paths. With createJccOwnerSchema set, the schema is created fresh. If
     * it is non-empty and DBA rights exist, it is dropped and recreated, but only when
     * dropRecreateJccOwnerSchema is confirmed. If it is non-empty and there are no DBA rights, it
     * is emptied in place, but only when makeTheJccOwnerSchemaEmpty is confirmed. A non-empty
     * schema without the matching confirmation throws ILLEGAL_PARAM_COMBO.
     */
    private void makeSureHaveEmptyInstallationSchema() throws SQLException,
            InstallationException, IOException {
        try {

            if (ip.createJccOwnerSchema) {
                setupConnectJCartOwnerSchema();
            } else {
                // Check if the installation schema is empty.
                boolean jccOwnerSchemaEmpty = jcartOwnerSchema.isEmpty();

                if (!jccOwnerSchemaEmpty) {
                    // The owner session is closed before the DBA drops that user, so an open
                    // session of its own does not block the drop.
                    jcartOwnerSchema.disconnect();
                    // If admin logged in, ask for confirmation to drop the schema.
                    if (hasDba()) {
                        if (!ip.dropRecreateJccOwnerSchema.isConfirmed()) {
                            // If the schema should not be dropped but the
                            // schema in not empty, throw exception.
                            throw new InstallationException(
                                    "Non-empty installation schema should be dropped and recreated, when DBA privileges are available",
                                    InstallationStatus.ILLEGAL_PARAM_COMBO);
                        }
                        // cascade also removes every object the user owns, before
                        // setupConnectJCartOwnerSchema creates the user again.
                        dbaSchema.executeSql("drop user "
                                + jcartOwnerSchema.getUsername() + " cascade");
                        // Recreate the schema
                        setupConnectJCartOwnerSchema();
                    } else {
                        if (!ip.makeTheJccOwnerSchemaEmpty.isConfirmed()) {
                            throw new InstallationException(
                                    "Non-empty installation schema should be emptied, when DBA privileges are not available",
                                    InstallationStatus.ILLEGAL_PARAM_COMBO);
                        }
                        jcartOwnerSchema.makeEmpty();
                    }
                } // else: JC* guaranteeably empty
            }
            
        } finally {
            // Disconnects the owner schema on every path, including right after
            // setupConnectJCartOwnerSchema connected it; later steps such as loadPlSql connect
            // again.
            jcartOwnerSchema.disconnect();
        }
    }

    /**
     * With DBA rights and drop-recreate confirmed, an existing basic role is dropped and
     * createJccBasicRole forced to true, so the second block rebuilds it. The setup statements
     * then run as DBA and are committed together. Without DBA rights, or with a null role name,
     * the second block is skipped.
     */
    private void makeSureHaveJccBasicRole() throws SQLException {
        if (hasDba() && ip.dropRecreateJccOwnerSchema.isConfirmed() && ip.basicJccRoleExists()) {
            dbaSchema.executeSql("drop role " + ip.basicJccRole.getUserInput());
            ip.createJccBasicRole = true;
        }
        if (hasDba() && ip.createJccBasicRole && ip.basicJccRole.getUserInput() != null) {
            for (String sql: ip.stmtsToSetupBasicJccRoleAsDba()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(sql);
                }
                dbaSchema.executeSql(sql);
            }
            dbaSchema.getConnection().commit();
        }
    }

    /**
     * Performs to install into the schema. Loads jchem jar files and plsql.
     */
    private void installIntoSchema() throws IOException, InterruptedException,
            SQLException, Exception {
        // Jars go in first, then the core script, then OTHER_PLSQL_SCRIPTS in order.
        loadJCartJar();
        loadCorePlSql(jcartOwnerSchema);
        loadOtherPlSql(jcartOwnerSchema);
        // buildFromDatabase reads the schema's objects back, and verifyBasedOn is given that same
        // schema as its reference.
        jcartOwnerSchema.buildFromDatabase();
        jcartOwnerSchema.verifyBasedOn(jcartOwnerSchema);
        
        // Calls a procedure from the just-loaded scripts; if it was not created, this statement
        // fails with an SQLException.
        jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
    }

    /**
     * Checks JChem Server availability.
     */
    private void patientlyCheckJChemServer() throws Exception {
        // Tries up to three times, sleeping one second after each failed attempt, including the
        // last. Only NoSuchObjectException and NotBoundException lead to a retry. Any other
        // exception, such as a NumberFormatException for a non-numeric port, escapes at once.
        // After three retryable failures the last one caught is rethrown, about three seconds
        // after the first try.
        int count = 0;
        int maxTryCount = 3;
        long sleepTime = 1000;
        Exception checkFailed = null;
        for(; count < maxTryCount; count++) {
            try {
                InstallUtil.checkJChemServer(new RmiServerDesc(ip.jchemServerHost.getUserInput(),
                        Integer.parseInt(ip.jchemServerPort.getUserInput())));
                // On success the earlier failure is cleared and the loop ends without sleeping.
                checkFailed = null;
                break;
            } catch(NoSuchObjectException nsoe) {
                checkFailed = nsoe;
            } catch(NotBoundException nbe) {
                checkFailed = nbe;
            }
            Thread.sleep(sleepTime);
        }
        if(checkFailed != null) {
            throw checkFailed;
        }
    }

    protected void loadCorePlSql(Schema schema)
            throws Exception {

        // Writes a copy of jchem_cart.sql, prepared by ChUrl.prepareSqlScript for the upper-cased
        // owner name, to cartridge/jchem_cart.sql_i and runs that copy. The owner name comes from
        // jcartOwnerSchema, not from the schema argument.
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        File hackedJChemCartFile = new File(cartHomeDir, HACKED_JCHEM_CART_SQL_FILE);
        ChUrl.prepareSqlScript(jcartOwnerSchema.getUsername().toUpperCase(),
                new File(cartHomeDir, "jchem_cart.sql"),
                hackedJChemCartFile);
        loadPlSql(schema, hackedJChemCartFile.getCanonicalPath());
    }

    protected void loadOtherPlSql(Schema schema)
            throws IOException, InterruptedException, Exception {

        File cartHomeDir = new File(ip.jchemHome, "cartridge");

        for (String scriptName: OTHER_PLSQL_SCRIPTS) {
            // Each path is built from the canonical cartridge directory, e.g. <canonical
            // jchemHome>/cartridge/jchem_util.sql.
            String scriptPath = cartHomeDir.getCanonicalPath()
                    + File.separator + scriptName;
            loadPlSql(schema, scriptPath);
        }
    }

    /**
     * Loads PL/SQL scripts.
     */
    private void loadPlSql(Schema schema, String plSqlFile)
            throws IOException, InterruptedException, Exception {
        // Called once per script, so connect() runs on the same schema before every load.
        schema.connect();
        loadPlSqlWithInternalLoader(schema, plSqlFile);
    }

    private void loadPlSqlWithInternalLoader(Schema schema, String plSqlFile)
            throws Exception {
        PlSqlLoader loader = new PlSqlLoader(schema.getConnection());
        loader.load(plSqlFile);
    }

    /**
     * Loads java into oracle.
     */
    private void loadJCartJar() throws IOException, InterruptedException, SQLException {
        loadJCartIntoOracle(jcartOwnerSchema);
    }

    /**
     * Loadjava cartridge java sources.
     */
    protected void loadJCartIntoOracle(Schema jcartOwnerSchema)
            throws IOException, InterruptedException, SQLException {

        for (String source : jcartSources) {
            // Each jar path is jchemHome plus separator plus an entry such as lib/...-shared.jar;
            // ip.useLoadjava() is passed through unchanged.
            String jarfile = ip.jchemHome
                + File.separator + source;
            InstallUtil.loadJarFileIntoOracle(jarfile, jcartOwnerSchema,
                    ip.useLoadjava());
        }
    }

    /**
     * Registers rmi locator.
     */
    private void registerRmiLocator() throws SQLException {
        // Host and port are joined as host:port; e.g. host "dbhost" and port "1099" store
        // "dbhost:1099" as master property rmi.server.1.
        String rmiLocator = ip.jchemServerHost.getUserInput() + ":" + ip.jchemServerPort.getUserInput();
        String sql = "call jchem_core_pkg.set_master_property(null, " +
                     "'rmi.server.1', '" + rmiLocator + "')";
        jcartOwnerSchema.executeSql(sql);
    }

    protected void registerCacheId()
            throws Exception {
        // Registers the user-entered structure cache id for the owner login over the owner
        // connection, with null as the last argument.
        CacheIdManagement cim = new CacheIdManagement();
        cim.registerCacheIdForJcc(jcartOwnerSchema.getConnection(),
                ip.jccOwnerLogin.getUserInput(),
                ip.structureCacheId.getUserInput(),
                null);
    }

    /**
     * Tells if dba login presented.
     */
    protected boolean hasDba() {
        return this.dbaSchema != null;
    }

    /**
     * Sets up the schema: creates it as DBA, grants basic privileges to it,
     * then connects to it.
     */
    private void setupConnectJCartOwnerSchema() throws SQLException, InstallationException {
        // Without DBA rights this throws, so createJccOwnerSchema needs a DBA login. The
        // connection opened here is closed again by the finally in
        // makeSureHaveEmptyInstallationSchema.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Setting up schema " + jcartOwnerSchema.getUsername());
        }
        // Create schema and grant privileges to it.
        if (hasDba()) {
            // Execute all statements in a batch
            dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema());
            // Connect to DB schema.
            jcartOwnerSchema.connect();
        } else {
            throw new InstallationException("DBA privileges are required to create JCC installation schema", InstallationStatus.ILLEGAL_PARAM_COMBO);
        }
    }

    private List<String> getStmtsToSetupJCartOwnerSchema() throws SQLException {
        return getStmtsToSetupJCartOwnerSchema(jcartOwnerSchema, true);
    }

    protected List<String> getStmtsToSetupJCartOwnerSchema(Schema jcartOwnerSchema,
            boolean withJavaPermissions) {
        // Builds the create user statement, then one grant per JCHEM_OWNER_PRIVILEGES entry, then,
        // when requested, the Java permission grants for the server host and port. The password is
        // double-quoted in the create statement, and the grants use the username after
        // InstallUtil.trimSYSLogin.
        List<String> sqlList = new ArrayList<String>();

        String sqlTmpl = "create user " + jcartOwnerSchema.getUsername()
                + " identified by \"" + jcartOwnerSchema.getPassword() + "\"";
        sqlList.add(sqlTmpl);
        for (int ix = 0; ix < InstallParameters.JCHEM_OWNER_PRIVILEGES.length; ++ix) {
            String priv = InstallParameters.JCHEM_OWNER_PRIVILEGES[ix];
            sqlList.add("grant " + priv + " to " +
                    InstallUtil.trimSYSLogin(jcartOwnerSchema.getUsername()));
        }

        if (withJavaPermissions) {
            for (String sql:
                    InstallUtil.getJavaPermGrantStmts(jcartOwnerSchema.getUsername(),
                            ip.jchemServerHost.getUserInput(), ip.jchemServerPort.getUserInput())) {
                sqlList.add(sql);
            }
        }
        return sqlList;
    }

    void grantInheritDBAPrivilegesMaybe() throws SQLException {
        // Same condition as revokeInheritDBAPrivilegesMaybe, so every grant made here is matched
        // by the revoke in install().
        if (hasDba() && ip.inheritingDBAPrivilegesRequiredForUpgrade()) {
            dbaSchema.executeSql("GRANT INHERIT ANY PRIVILEGES TO "
                    + ip.jccOwnerLogin.getUserInput());
        }
    }

    void revokeInheritDBAPrivilegesMaybe() throws SQLException {
        if (hasDba() && ip.inheritingDBAPrivilegesRequiredForUpgrade()) {
            dbaSchema.executeSql("REVOKE INHERIT ANY PRIVILEGES FROM "
                    + ip.jccOwnerLogin.getUserInput());
       }
    }

    /**
     * Checks that the JChem version reported by the installed cartridge
     * matches this installer's version.
     */
    private void test() throws SQLException {
        // Passes the owner password to use_password, reads getenvironment from dual and scans the
        // first row line by line for "JChem version: ". The trimmed text after that prefix must
        // equal VersionInfo.getVersion(); e.g. the line "JChem version:  1.2 " yields "1.2". A
        // mismatch, or no such line, throws RuntimeException.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Testing with user " + jcartOwnerSchema.getUsername() + "...");
        }
        ArrayList<String> l = new ArrayList<String>();

        jcartOwnerSchema.executeSql("call jchem_core_pkg.use_password('" + jcartOwnerSchema.getPassword() + "')");

        String sql = "select jchem_core_pkg.getenvironment from dual";
        Statement stmt = jcartOwnerSchema.getConnection().createStatement();
        ResultSet rs;
        try {
            rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    l.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        String pname = "JChem version: ";
        // Only the first returned row is examined.
        String e = l.get(0);
        StringTokenizer tokzer = new StringTokenizer(e, "\n");
        while (tokzer.hasMoreTokens()) {
            String tok = tokzer.nextToken();
            if (tok.startsWith(pname)) {
                String pvalue = tok.substring(pname.length()).trim();
                if (!pvalue.equals(VersionInfo.getVersion())) {
                    throw new RuntimeException("Version mismatch: " +
                           sql + " returned '" + pvalue + "'; expected '" +
                           VersionInfo.getVersion() + "'");
                }
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Test OK!");
                }
                // Stops at the first matching line, so later lines are ignored.
                return;
            }
        }
        throw new RuntimeException(sql +
                " returned no JChem version info");
    }

    /**
     * Returns the drop call first and the create call second, each qualified with the owner name
     * and taking it as argument. createPublicSynonyms words its message by this order.
     */
    public static List<String> getPublicSynonymsList(String jcartOwnerName) {
        String dropSql = "call " + jcartOwnerName + "."
                + "privman_pkg.drop_public_syns_for_jcobjs('" + jcartOwnerName + "')",

                createSql = "call " + jcartOwnerName + "."
                +  "privman_pkg.public_syns_for_jcobjs('" + jcartOwnerName + "')";

        List<String> sqls = new ArrayList<String>();
        sqls.add(dropSql);
        sqls.add(createSql);
        return sqls;
    }

    protected void createPublicSynonyms() throws SQLException {
        List<String> publicSynonymsSql =
                getPublicSynonymsList(jcartOwnerSchema.getUsername());

        // Runs the statements as DBA only when that synonym creation is confirmed. Otherwise it
        // adds a message to tasksLeftForUser asking the user to run them, drop first and then
        // create.
        if (hasDba() && ip.createPublicSynonyms.isConfirmed()) {
            for (String sql: publicSynonymsSql) {
                dbaSchema.executeSql(sql);
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Skipping synonym creation [" + hasDba() + ", "
                    + ip.createPublicSynonyms.isConfirmed() + "]...");
            }
            StringBuffer msg = new StringBuffer("You must manually create public synonyms for the JChem Cartridge objects. ");
            for (int i = 0; i < publicSynonymsSql.size(); ++i) {
                String sql = publicSynonymsSql.get(i);
                // Index 0 is worded as the drop and index 1 as the create, matching
                // getPublicSynonymsList; any further entry would get the generic "then execute"
                // wording.
                switch (i) {
                    case 0:
                        msg.append("You have to first drop the existing public synonyms:\n\n\t").append(sql);
                        break;
                    case 1:
                        msg.append("\n\n; then create new ones:\n\n\t").append(sql);
                        break;
                    default:
                        msg.append("\n\n; then execute:\n\n\t").append(sql);
                }
            }
            tasksLeftForUser.add(msg.toString());
        }
    }

    public void installJChemServerAsService() {
    }

    public void grantBasicJccPrivilegesByJCartOwner(String target) throws Exception {
        // A null target only logs at INFO; otherwise the role-configuration statements run as the
        // owner schema.
        if (target == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Skipping granting basic privileges to 'null'");
            }
            return;
        }
        jcartOwnerSchema.executeSqls(ip.stmtsToConfigureBasicJccRoleAsJccOwner(target));
    }
}
