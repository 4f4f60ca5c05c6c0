/*
 * Drives an interactive command-line upgrade of an older JChem Cartridge installation to the
 * version run from the current directory. It locates the old installation, reloads its
 * jcart.properties settings and copies its license files, then gathers Oracle, DBA, owner and
 * staging-schema parameters. After confirmation it runs an Upgrader, rebuilds indexes, upgrades
 * JChem structure tables, renews private synonyms and offers a Windows service upgrade. One
 * UpgradeParameters object carries every answer through these steps, and the inherited
 * postInstallTasks list collects the work left for the user, which main reports at the end.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeCmdLine extends InstallCmdLine
{
    /**
     * Used for the skipped-synonym notice and for logging any throwable that reaches main.
     */
    private static final Logger logger = Logger.getLogger(UpgradeCmdLine.class.getName());

    /** Command-line sole constructor */
    public UpgradeCmdLine(String[] args)
        throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        super(args);
    }

    /**
     * Public entry point; stopJChemServer runs in the finally block on every path, including user
     * cancellation and failures.
     */
    public void upgrade() throws Exception
    {
        UpgradeParameters up = new UpgradeParameters();
        try
        {
            up.skipPrivilegeChecks = skipPrivilegeChecks;
            // Must run first, because isOldJChem50OrLater and the property reading below depend on
            // the paths it sets.
            getPathToOldJccHome(up);
            if (up.isOldJChem50OrLater()) {
                // Loading the old jcart.properties fills structureCacheId with the old
                // installation's id; copying it to oldStructureCacheId lets getStructureCacheId
                // check that id against the database later.
                readParamsFromOldJCart(up);
                up.oldStructureCacheId.setUserInput(up.structureCacheId.getUserInput());
                // Relies on the configuration loaded just above, which is why it only runs for
                // installations recognized as 5.0 or later.
                checkLicenseDir(up);
            }
            getParams(up);

            // No database change happens before this confirmation; declining raises
            // USER_CANCELLED, which main shows as a plain status.
            if (!confirmUserInput("Upgrade")) {
                throw new InstallationException(InstallationStatus.USER_CANCELLED);
            }
            // With jcServerOnly the whole database upgrade is skipped and only the service step
            // and the store run.
            if (!jcServerOnly) {
                upgrade(up);
            }
            upgradeJChemServerService(up);
            up.store();
        } finally {
            stopJChemServer();
        }
    }

    /**
     * Does nothing outside Windows; on Windows the user can upgrade an existing service, and if
     * they decline or none is found, they are offered a new one.
     */
    private void upgradeJChemServerService(UpgradeParameters up) throws IOException, InterruptedException
    {
        ConfigurationParameter pp = ConfigurationParameter.createYesNo(
                "upgrade.jcc.server.as.service",
                "Do you want to upgrade JChemServer as an operating system service?",
                true);
        if (RuntimeUtils.isWindows()) {
            WindowsServiceInstaller wsi = new WindowsServiceInstaller(up);
            if (userIO.promptForYesNo(pp)) {
                ConfigurationParameter diffName;
                // Repeats until a service with the given name exists and is upgraded, which
                // returns at once, or until the user declines to try another name.
                do {
                    userIO.queryParameterValue(up.serviceName);
                    up.checkServiceName();
                    if (wsi.probeService()) {
                        wsi.upgradeService();
                        return;
                    }
                    err("The Windows Service " + up.serviceName.getUserInput() + " doesn't appear to exist.");
                    diffName = ConfigurationParameter.createYesNo(
                        "different.service.name",
                        "Do you want to specify a different service name? (Answer 'n', if you want to install a new service as "
                        + up.serviceName.getUserInput() + ".",
                        false);
                } while (userIO.promptForYesNo(diffName));
                // Reached when no existing service was found under any name given, so a new
                // service is offered under the last name entered.
                createNewJChemServiceMaybe(up, wsi);
                return;
            } else {
                // Declining the upgrade still leads to the new-service offer.
                createNewJChemServiceMaybe(up, wsi);
            }
        }
    }

    /**
     * The default answer is no, so an unattended or hasty run installs no new service.
     */
    private void createNewJChemServiceMaybe(UpgradeParameters up, WindowsServiceInstaller wsi)
        throws IOException, InterruptedException
    {
        ConfigurationParameter newService = ConfigurationParameter.createYesNo(
                "install.new.jcc.service.as",
                "Do you want to install a new Windows Service for JChem Server as "
                + up.serviceName.getUserInput() + "?",
                false);
        if (userIO.promptForYesNo(newService)) {
            wsi.installService();
        } else {
            msg("No Windows Service will be installed.");
        }
    }

    /**
     * Loops until the old installation is recognized as 5.0 or later, or until the user confirms
     * it is older; answering no repeats every prompt, including the old JChem home.
     */
    private void getPathToOldJccHome(UpgradeParameters up) throws IOException
    {
        ConfigurationParameter pp;
        do {
            String cwd = System.getProperty("user.dir");
            File cwDir = new File(cwd);
            String cwdName = cwDir.getName();

            userIO.queryParameterValue(up.pathToOldJChem);
            up.checkOldJChemHome();

            // Example: running from /opt/jchem/cartridge gives cwdName "cartridge", so oldJccDir
            // is set without a prompt; from /opt/jchem/bin the prompt offers "bin" as its default.
            if (cwdName.equals("cartridge")) {
                up.oldJccDir.setUserInput("cartridge");
                up.constructPathToOldJcc();
            } else {
                up.oldJccDir.setDefaultValue(cwdName);
                userIO.queryParameterValue(up.oldJccDir);
                up.constructPathToOldJcc();
                // In this branch an unrecognized directory throws instead of asking the pre-5.0
                // question, so only the "cartridge" branch can reach that question.
                if (!up.isOldJChem50OrLater()) {
                    throw new IllegalArgumentException(
                            "The directory " + up.pathToOldJcc.getUserInput()
                                    + " must contains a jcart.properties file.");
                }
            }

            if (up.isOldJChem50OrLater()) {
                return;
            }

            String description =
                   "The directory " + up.pathToOldJcc.getUserInput()
                        + " appears to hold "
                        + "a JChem Cartridge version prior to 5.0. "
                        + "Is this correct?";
            pp = ConfigurationParameter.createYesNo(
                            "old.jcc.installation.is.pre50",
                            description,
                            true);  // default answer is yes
        } while (!userIO.promptForYesNo(pp));  // !yes -> try it again
    }

    /**
     * loadUiFromFiles sets user inputs from the old properties file; the two paths entered in this
     * session are saved first and restored afterwards so they are what the rest of the upgrade
     * uses.
     */
    private void readParamsFromOldJCart(UpgradeParameters up)
            throws IOException, InterruptedException, InstantiationException, IllegalAccessException,
                   ClassNotFoundException, SQLException
    {
        String pathToOldJChem = up.pathToOldJChem.getUserInput();
        String pathToOldJcc = up.pathToOldJcc.getUserInput();
        File jcartPropsFile =
            InstallParameters.jccPropFileInJccHome(new File(up.pathToOldJcc.getUserInput()));
        up.loadUiFromFiles(jcartPropsFile.getCanonicalPath());
        up.pathToOldJChem.setUserInput(pathToOldJChem);
        up.pathToOldJcc.setUserInput(pathToOldJcc);
    }

    /**
     * Resolves the old license.dir setting and, when it is relative and exists under the old
     * cartridge directory, offers to copy its files to the same relative path under the current
     * directory.
     */
    private void checkLicenseDir(UpgradeParameters up) throws IOException
    {
        String licDirProp = up.getConfigFromFiles().getProperty("license.dir");
        if (licDirProp == null)  {
            // A missing property falls back to the relative directory "licenses".
            licDirProp = "licenses";
        }
        // Strips one trailing separator: "licenses/" becomes "licenses". The check trims, but the
        // cut is at the last slash of the untrimmed value.
        if (licDirProp.trim().endsWith("/"))  {
            int lastSlashPos = licDirProp.lastIndexOf('/');
            licDirProp = licDirProp.substring(0, lastSlashPos);
        }
        if (licDirProp.trim().endsWith("\\"))  {
            int lastBackSlashPos = licDirProp.lastIndexOf('\\');
            licDirProp = licDirProp.substring(0, lastBackSlashPos);
        }
        File pathToOldLicenseDir = new File(licDirProp);
        // A path equal to its absolute or canonical form is already absolute: "/srv/lic" matches,
        // while "licenses" resolves against the working directory and does not.
        if (pathToOldLicenseDir.getAbsolutePath().equals(licDirProp)
                || pathToOldLicenseDir.getCanonicalPath().equals(licDirProp))  {
            warn(licDirProp + " for licenses appears to be an absolute path." +
                            " Nothing to do there.");
        } else {
            // The relative value is resolved against the old cartridge directory for the source;
            // newAbs below resolves it against the current working directory for the target.
            File oldAbs = new File(up.pathToOldJcc.getUserInput(), licDirProp);
            if (!oldAbs.exists()) {
                warn("The directory " + oldAbs.getCanonicalPath() +
                            ", where the old JChem Cartridge version expected " +
                            "the licenses files, doesn't exist.");
            } else {
                File newAbs = new File(licDirProp);
                String msg = "The license files in " + oldAbs.getCanonicalPath() +
                        " will now be moved to " + newAbs.getCanonicalPath() + ".";
                if (!newAbs.isDirectory()) {
                    msg += " The directory " + newAbs.getCanonicalPath() +
                            " will be created.";
                }
                if (promptForYesNo("license.file.will.be.moved", msg, true)) {
                    copyLicenses(oldAbs, newAbs);
                } else {
                    // Declining leaves the move as a manual task with no extra prefix.
                    addLicenseDirToManualTasks("", oldAbs);
                }
            }
        }
    }

    /**
     * xmsg is prepended to the task text: empty when the user declined, or the reason when the
     * target directory could not be created.
     */
    private void addLicenseDirToManualTasks(String xmsg, File oldAbs)
            throws IOException
    {
        postInstallTasks.add(
                xmsg +
                "Store license files currently in " + oldAbs.getCanonicalPath() +
                " in an appropriate place " +
                "and set the license.dir property in jcart.properties " +
                "accordingly");
    }

    /**
     * A target directory that cannot be created becomes a manual task instead of an exception;
     * otherwise only regular files at the top level are copied.
     */
    private void copyLicenses(File oldAbs, File newAbs)  throws IOException
    {
        if (!newAbs.isDirectory() && !newAbs.mkdirs()) {
            addLicenseDirToManualTasks("Directory " +
                        newAbs.getCanonicalPath() + " could not be created. ",
                    oldAbs);
        } else {
            File[] oldFiles = oldAbs.listFiles();
            for (int i = 0; i < oldFiles.length; i++) {
                File oldFile = oldFiles[i];
                if (oldFile.isDirectory()) {
                    warn(oldFile.getCanonicalPath() +
                                " is a directory; will not be copied. " +
                                "It's contents and subdirectories " +
                                "will not be copied either.");
                } else {
                    String fname = oldFile.getName();
                    // Files keep their names; a file of the same name in the target is
                    // overwritten, since FileOutputStream truncates it.
                    File newFile = new File(newAbs, fname);
                    copyFile(oldFile, newFile);
                }
            }
        }
    }

    /**
     * Each stream is closed in its own finally, output before input, so the input is closed even
     * if opening the output fails.
     */
    private void copyFile(File oldFile, File newFile) throws IOException
    {
        BufferedInputStream bin =
            new BufferedInputStream(new FileInputStream(oldFile));
        try {
            BufferedOutputStream bout =
                new BufferedOutputStream(new FileOutputStream(newFile));
            try {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of file and may fill only part of the buffer, so exactly
                // count bytes are written each pass.
                for (int count = bin.read(buffer); count != -1; count = bin.read(buffer)) {
                    bout.write(buffer, 0, count);
                }
            } finally {
                bout.close();
            }
        } finally {
            bin.close();
        }
    }

    /**
     * The inherit-DBA grant is made before the try and revoked in the finally block, so the revoke
     * runs even if the upgrade, rebuild or synonym renewal fails.
     */
    private void upgrade(UpgradeParameters up) throws Exception
    {
        ConnectionString.getPort(up.oracleListenerPort.getUserInput(),
                ConnectionString.getConnectionType(up.oracleConnectionType.getUserInput()));
        Upgrader ute = new Upgrader(up);
        ute.grantInheritDBAPrivilegesMaybe();
        try {
            ute.upgrade();
            // In plan-only mode nothing after upgrade() runs: no tasks are collected, no index is
            // rebuilt, no synonym is renewed; the revoke still runs.
            if (ute.upgradePlanOnly()) return;
            postInstallTasks.addAll(ute.getTasksLeftForUser());
            ute.grantBasicJccPrivilegesByJCartOwner(up.basicJccRole.getUserInput());
            // Index rebuilding needs the basic privileges granted just above, and synonyms are
            // renewed only after indexes are handled.
            rebuildIndices(up, ute);
            renewPrivateJccSynonyms(ute);
        } finally {
            ute.revokeInheritDBAPrivilegesMaybe();
        }
    }

    /**
     * Returns a List with 2 SQL statements: one SQL script
     * to drop (all) existing synonyms for the <i>public</i>
     * JChem Cartridge objects
     * and another one for (re)creating them.
     *
     * <p> The SQL scripts are parameterized with
     * the symbol <i>&lt;username&gt;</i> to be replaced
     * with a particular existing user's login name.
     *
     * @param jcartOwnerName The login name of the JChem Cartridge owner schema
     * @return A List with 2 SQL statements: one SQL script
     * to drop (all) existing synonyms for the <i>public</i>
     * JChem Cartridge objects
     * and another one for (re)creating them.
     */
    public static List<String> getRenewPrivateJccSynonymsSqls(String jcartOwnerName)
    {
        // Example: owner "JCC" gives "call
        // JCC.privman_pkg.drop_syns_for_jcobjs('JCC',<username>)". The drop call is added first
        // because callers run the list in order.
        String dropSql = "call " + jcartOwnerName + "." +
                "privman_pkg.drop_syns_for_jcobjs('"
                + jcartOwnerName + "',<username>)";
        String createSql = "call " + jcartOwnerName + "." +
                "privman_pkg.syns_for_jcobjs('"
                + jcartOwnerName + "',<username>)";
        List<String> sqls = new ArrayList<String>();
        sqls.add(dropSql);
        sqls.add(createSql);
        return sqls;
    }

    /**
     * Returns a SQL script for selecting all <i>existing</i>
     * users to whom a (private) synonym for the <i>public</i>
     * JChem Cartridge object <i>&lt;jcartOwnerName&gt;.jchem_core_pkg</i>
     * is granted.
     *
     * @param jcartOwnerName The JChem Cartridge owner schema
     *                       login name
     * @return A SQL script for selecting all <i>existing</i>
     * users to whom a (private) synonym for the <i>public</i>
     * JChem Cartridge object <i>&lt;jcartOwnerName&gt;.jchem_core_pkg</i>
     * is granted.
     */
    public static String getUsersForPrivateJccSynonymsSql(String jcartOwnerName)
    {
        // The owner is upper-cased because Oracle stores unquoted names in upper case in the data
        // dictionary; excluding PUBLIC limits the result to private synonyms.
        return "select owner" +
                " from ALL_SYNONYMS" +
                " where table_owner='" + jcartOwnerName.toUpperCase() + "'" +
                " and table_name='JCHEM_CORE_PKG'" +
                " and owner!='PUBLIC'" +
                " order by owner";
    }

    /**
     * Without a DBA login the drop and create calls are written into postInstallTasks as
     * instructions; with one, they are run for each user returned by the synonym query.
     */
    private void renewPrivateJccSynonyms(Upgrader ute) throws SQLException
    {
        List<String> renewPrivateJccSynonymsSqls =
            getRenewPrivateJccSynonymsSqls(ute.jcartOwnerSchema.getUsername());
        if (ute.getDbaSchema() == null) {
            if (logger.isLoggable(Level.INFO))  {
                logger.info("No DBA login available, skipping synonym upgrade");
            }
            String msg = "You must manually upgrade synonyms for "+
                "the JChem Cartridge objects for each user. " +
                "To collect the list of users we suggest this query: " +
                "\n\n\t" + getUsersForPrivateJccSynonymsSql(ute.jcartOwnerSchema.getUsername()) +
                "\n\n.";
            for (int i = 0; i < renewPrivateJccSynonymsSqls.size(); i++)  {
                String sql = renewPrivateJccSynonymsSqls.get(i);
                // Indices 0 and 1 get drop and create wording; the default branch covers any
                // further statement the list might hold.
                switch (i)  {
                    case 0:
                        msg += "You have to first drop the existing synonyms:" +
                            "\n\n\t" + sql;
                        break;
                    case 1:
                        msg += "\n\n; then create new ones:" + "\n\n\t" + sql;
                        break;
                    default:
                        msg += "\n\n; then execute:" + "\n\n\t" + sql;
                }
            }
            postInstallTasks.add(msg);
        } else {
                PreparedStatement ps =
                    ute.getDbaSchema().getConnection().prepareStatement(
                            getUsersForPrivateJccSynonymsSql(
                                    ute.jcartOwnerSchema.getUsername()));
                ResultSet rs = null;
                try {
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        for (String sql : renewPrivateJccSynonymsSqls) {
                            // Each owner name replaces the placeholder in quotes, e.g. SCOTT
                            // becomes 'SCOTT', and the drop runs before the create for that user.
                            ute.getDbaSchema().executeSql(sql.replace("<username>",
                                    "'" + rs.getString(1) + "'"));
                        }
                    }
                }
                finally {
                    // Both handles are closed even when the query or a call fails.
                    if (rs != null) rs.close();
                    if (ps != null) ps.close();
                }
        }
    }

    /**
     * Parameters are stored before checkStartNewJChemServer, and with jcServerOnly the method
     * returns right after it, skipping the role and staging-schema questions. structureCacheId is
     * copied into oldStructureCacheId again after the owner schema check and RMI adjustment.
     */
    @Override
    protected void getParams(InstallParameters up) throws Exception
    {
        getOracleParams(up);
        if (!jcServerOnly) {
            getCheckDbaLogin(up);
        }
        checkJccOwnerSchema(up);
        up.adjustRmiUrlFromDb();
        ((UpgradeParameters) up).oldStructureCacheId.setUserInput(
                up.structureCacheId.getUserInput());
        getXclassPath(up);
        getCheckJChemServerParams(up);
        up.store();
        checkStartNewJChemServer(up, false);

        if (jcServerOnly) {
            return;
        }

        getBasicJccRoleName(up);
        getUpgradeParams((UpgradeParameters) up);
    }

    /**
     * With no old cache id the user is asked for one. Otherwise the old id is checked against the
     * ids registered for the owner; a registered id is kept without a prompt.
     */
    @Override
    protected void getStructureCacheId(InstallParameters ip) throws Exception
    {
        UpgradeParameters up = (UpgradeParameters) ip;

        String oldCacheId = up.oldStructureCacheId.getUserInput();
        if (oldCacheId == null) {
            userIO.queryParameterValue(up.structureCacheId);
        } else {
            CacheIdManagement cim = new CacheIdManagement();
            ArrayList<String> cacheIds =
                cim.getAllJccCacheIds(ip.createConnection(ip.jccOwnerLogin, ip.jccOwnerPassword),
                        ip.jccOwnerLogin.getUserInput());
            // An unregistered id must be confirmed by the user, default no; declining throws
            // IllegalStateException, and confirming clears oldStructureCacheId.
            if (!cacheIds.contains(oldCacheId)) {
                String message =
                    "The structure cache id of the installation being upgraded is set to " + oldCacheId +
                    ", but it is not registered in the database.";
                String prompt = message + " Is this the correct id? " +
                        "(If it is, it will be registered.) ";
                if (!promptForYesNo("keep.structure.cache.id", prompt, false)) {
                    throw new IllegalStateException(message);
                } else {
                    up.oldStructureCacheId.setUserInput(null);
                }
            }
        }
    }

    @Override
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip, IllegalArgumentException iae)
    {
        // The error text reaches the user before the check is abandoned.
        err(iae.getMessage());
        return false;  // do not keep trying
    }

    /**
     * Asks for the staging schema and its password, re-prompting whenever a check throws
     * IllegalArgumentException, then asks for the index rebuild mode when a DBA login exists.
     */
    private void getUpgradeParams(UpgradeParameters up)
            throws SQLException, IOException, InstallationException
    {
        userIO.queryParameterValue(up.stagingSchema);
        userIO.queryPassword(up.stagingSchemaPassword);
        // Without a DBA login the loop ends only when both the login and the staging-schema checks
        // pass.
        if (!up.dbaLogin.hasUserInput()) {
            while (true)  {
                try {
                    up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
                    checkStagingSchema(up);
                    break;
                } catch (IllegalArgumentException iae) {
                    warn("Error: " + iae.getMessage());
                    userIO.queryParameterValue(up.stagingSchema);
                    userIO.queryPassword(up.stagingSchemaPassword);
                }
            }
        } else {
            while (true)  {
                try {
                    try {
                        up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
                    } catch (IllegalArgumentException iae) {
                        // With a DBA login, a failed staging login ends the loop at once and
                        // checkStagingSchema is not run; only failures inside checkStagingSchema
                        // re-prompt.
                        break;
                    }
                    checkStagingSchema(up);
                    break;
                } catch (IllegalArgumentException iae) {
                    warn("Error: " + iae.getMessage());
                    userIO.queryParameterValue(up.stagingSchema);
                    userIO.queryPassword(up.stagingSchemaPassword);
                }
            }
        }

        if (up.dbaLogin.hasUserInput()) {
            // Without a DBA login rebuildIndexes is not asked here, so getIndexRebuildMode sees
            // whatever value it already holds.
            userIO.queryParameterValue(up.rebuildIndexes);
        }
    }

    private void checkStagingSchema(UpgradeParameters up)
            throws SQLException, IOException, InstallationException
    {
        up.checkStagingSchema();
        makeSureStagingSchemaIsEmpty(up);
    }

    /**
     * Opens a connection to the staging schema only to test if it is empty, and disconnects in
     * finally on every path.
     */
    private void makeSureStagingSchemaIsEmpty(UpgradeParameters ip)
            throws SQLException, IOException, InstallationException
    {
        Schema stagingSchema =
            InstallUtil.createSchema(ip, ip.stagingSchema,
                ip.stagingSchemaPassword, false);
        try {
            if (!stagingSchema.isEmpty()) {
                // A DBA with create-role privileges is asked to drop and recreate the schema;
                // otherwise the user is asked to empty it. Both report STAGING_SCHEMA_NOT_EMPTY.
                if (ip.hasDbaWithCreateRolePrivs()) {
                    confirmToDropRecreateSchema(ip.dropRecreatStagingSchema,
                            stagingSchema.getUsername(),
                            InstallationStatus.STAGING_SCHEMA_NOT_EMPTY);
                } else {
                    confirmToEmptySchema(ip.makeStagingSchemaEmpty,
                        stagingSchema,
                        InstallationStatus.STAGING_SCHEMA_NOT_EMPTY);
                }
            }
        } finally {
            stagingSchema.disconnect();
        }
    }

    /**
     * Mode 0 leaves two manual tasks and returns. Otherwise each index found by IndexRebuilder is
     * either kept for the JChem table pass or rebuilt in place, and a failed rebuild is recorded
     * as a task so the remaining indexes still run.
     */
    private void rebuildIndices(UpgradeParameters up, Upgrader ute) throws Exception
    {
        int idxRebuild = getIndexRebuildMode(up);
        if (idxRebuild == 0) {
            String msg =
                "You must manually rebuild jc_idxtype indices created on " +
                "regular structure tables with the previous cartridge version. " +
                "Use the 'upgradeOnly=y' parameter:\n" +
                "\n\tALTER INDEX <index-name> REBUILD PARAMETERS('upgradeOnly=y')";
            postInstallTasks.add(msg);
            msg = "You must manually upgrade JChem structure tables " +
                    "using jcman or Instant JChem";
            postInstallTasks.add(msg);
            return;
        }

        ArrayList<IdxUpgradeInfo> jchemTables = new  ArrayList<IdxUpgradeInfo>();
        msg("Rebuilding indexes on regular structure tables...");
        IndexRebuilder idxRebuilder = new IndexRebuilder(ute.getDbaSchema());
        Set<String> schemasWithRenewedPrivileges = new HashSet<String>();
        ute.dbaSchema.reconnect();

        IdxUpgradeInfo idxUpgradeInfo = null;
        while ((idxUpgradeInfo = idxRebuilder.next()) != null) {
            JccIndexDescriptor idxDesc = idxUpgradeInfo.getIdxDescriptor();
            if (idxDesc.isJChemTable()) {
                jchemTables.add(idxUpgradeInfo);
            } else {
                String idxName = idxDesc.getIndexSchemaName() + '.' + idxDesc.getIndexName();
                // In "ask" mode a declined index is skipped entirely, including the privilege
                // grant for its schema.
                if ((idxRebuild == 1)
                    && !confirmIdxRebuild(idxName, idxUpgradeInfo.isIndexDataRecalcRequired()))
                {
                    continue;
                }
                String partitionName = idxDesc.getIndexPartitionName();

                // Grant the basic JChem Cartridge privileges once per index owner schema
                String schemaName = idxDesc.getIndexSchemaName();
                // The set limits grants to one per schema: three indexes owned by SCOTT lead to a
                // single grant.
                if (!schemasWithRenewedPrivileges.contains(schemaName)) {
                    ute.grantBasicJccPrivilegesByJCartOwner(schemaName);
                    schemasWithRenewedPrivileges.add(schemaName);
                }
                try {
                    idxRebuilder.rebuildIndex(idxName, partitionName, skipAutoCalcCt(up, idxRebuilder, idxDesc));
                } catch (SQLException sqlException)  {
                    String partitionNamePart;
                    // The partition suffix makes "SCOTT.IDX" for an unpartitioned index and
                    // "SCOTT.IDX.P1" for partition P1.
                    if (idxDesc.getIndexPartitionName() == null) {
                        partitionNamePart = "";
                    } else {
                        partitionNamePart =
                            '.' + idxDesc.getIndexPartitionName();
                    }
                    String msg = "Upgrading the index "+
                        idxDesc.getIndexSchemaName() + '.' + idxDesc.getIndexName() +
                        partitionNamePart +
                        " failed with the following exception: " +
                        sqlException.getMessage();
                    msg(msg);
                    postInstallTasks.add(msg);

                }
            }
        }
        // JChem structure tables are upgraded only after every regular index has been handled.
        upgradeJcbTables(up, jchemTables);
    }

    /** Returns 0 for no rebuild, 1 for asking before each rebuild, 2 for rebuilding all. */
    private int getIndexRebuildMode(UpgradeParameters up)
    {
        // Matching is exact and case-sensitive, so "ALL", "none" and null all give 0.
        String irs = up.rebuildIndexes.getUserInput();
        if (irs == null) {
            return 0;
        } else if (irs.equals("all")) {
            return 2;
        } else if (irs.equals("ask")) {
            return 1;
        } else return 0;
    }

    /**
     * Example prompt: "Proceed with rebuilding SCOTT.MOLIDX (Index data recalculation is
     * required)?", with yes as the default.
     */
    private boolean confirmIdxRebuild(String idxName, boolean idxDataRecalcRequired)
            throws IOException
    {
        String p = "Proceed with rebuilding " + idxName.toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Index data recalculation is required)";
        }
        p += "?";
        return promptForYesNo("proceed.with.index.rebuild", p, true);
    }

    /**
     * Returns true to skip recalculating auto-calculated Chemical Terms during the rebuild.
     */
    private boolean skipAutoCalcCt(UpgradeParameters up,
                                   IndexRebuilder idxRebuilder, JccIndexDescriptor idxDesc)
        throws  Exception
    {
        // With an unattended parameter file the result is always false, before the parameter is
        // even read.
        if (unattendedParamFile != null) return false;
        if (up.skipRebuildAutoCalcCt.hasUserInput()) {
            String uInput = up.skipRebuildAutoCalcCt.getUserInput();
            // An explicit setting wins; only "y" or "true" give true, so "yes" or "Y" give false.
            return uInput.equals("y") || uInput.equals("true");
        }
        List<String> autoCalcCts = idxRebuilder.getAutoCalcCts(idxDesc);
        // An index with no auto-calculated terms never skips and never prompts.
        if (autoCalcCts == null || autoCalcCts.size() == 0) return false;
        String m =
            "The following Chemical Terms are automatically calucated " +
                "as part of this index :";
        // Example: terms logp and pka give the text "...index :logp,pka.".
        StringBuffer b = new StringBuffer();
        for (String ct: autoCalcCts) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(ct);
        }
        b.append(".");
        // The answer is inverted: yes returns false, so the terms are recalculated; the default no
        // returns true and skips them.
        return (!promptForYesNo("skip.autocalc.ct", m + b.toString(), false));
    }

    /**
     * Licenses are loaded before any table is upgraded; in "ask" mode each table is confirmed one
     * at a time.
     */
    private void upgradeJcbTables(UpgradeParameters up, ArrayList<IdxUpgradeInfo> jchemTables)
            throws Exception
    {
        msg("Upgrading JChem structure tables...");
        AdminImpl.loadLicenses();
        for (IdxUpgradeInfo idxUpgradeInfo: jchemTables) {
               if ((getIndexRebuildMode(up) == 1)
                    && !confirmRegeneration(idxUpgradeInfo.getIdxDescriptor(),
                    idxUpgradeInfo.isIndexDataRecalcRequired()))
               {
                   continue;
               }
               upgradeJcbTable(up, idxUpgradeInfo.getIdxDescriptor());
        }
    }

    private boolean confirmRegeneration(JccIndexDescriptor idxDescriptor,
                                        boolean idxDataRecalcRequired)
            throws IOException
    {
        // Example prompt: "Proceed with recalculating SCOTT.MOLTABLE?", with yes as the default.
        String p = "Proceed with recalculating " + idxDescriptor.getIdxTableQName().toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Data recalculation is required)";
        }
        p += "?";
        return promptForYesNo("do.jcb.data.recalculation", p, true);
    }

    /**
     * Connects with the DBA credentials through the Oracle JDBC driver, using the index's property
     * table. Cache ids are registered and committed before the Updater runs, and the connection is
     * closed in finally.
     */
    private void upgradeJcbTable(UpgradeParameters up, JccIndexDescriptor idxDescriptor)
            throws Exception
    {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("oracle.jdbc.OracleDriver");
        ch.setUrl(
            ConnectionString.getConnectionUrl(
                up.oracleHost.getUserInput(),
                up.oracleListenerPort.getUserInput(),
                up.oracleInstanceName.getUserInput(),
                    up.oracleConnectionType.getUserInput()));
        ch.setLoginName(up.dbaLogin.getUserInput());
        ch.setPassword(up.dbaPassword.getUserInput());
        ch.setPropertyTable(idxDescriptor.getJcptName());
        ch.connectToDatabase();
        try {
            CacheIdManagement cim = new CacheIdManagement();
            cim.registerCacheIdsForJcb(ch,
                up.jccOwnerLogin.getUserInput(), idxDescriptor.getJcptName());
            ch.getConnection().commit();
            msg("Upgrading "+ idxDescriptor.getIdxTableQName() + "...");

            List<String> tablesToConsider = new ArrayList<String>();
            tablesToConsider.add(idxDescriptor.getIdxTableQName());
            // The Updater is limited to this one table, so each call upgrades a single table.
            Updater u = new Updater(ch, tablesToConsider);

            // Each non-null update info is performed in turn; a null one ends the loop.
            for (Updater.UpdateInfo ui = u.getNextUpdateInfo(); ui != null; ui = u.getNextUpdateInfo()) {
                u.performCurrentUpdate();
            }
        } finally {
            ch.close();
        }
    }

    public static void main(String[] args)
    {
        // Starts with a command-line UserIO so a failure in the constructor can still be shown; it
        // is swapped for the instance's own once construction succeeds.
        UserIO userIO = new CmdLineUserIO();
        try {
            UpgradeCmdLine u = new UpgradeCmdLine(args);
            userIO = u.getUserIO();
            try {
                u.upgrade();
                userIO.displayStatusMessage("Upgrade", InstallationStatus.COMPLETED);
            } catch (InstallationException installationException) {
                InstallationStatus status = installationException.getStatus();
                switch (status)  {
                    // Deferred tasks are shown as the collected postInstallTasks list instead of a
                    // status; any other status, USER_CANCELLED included, is shown as it is.
                    case COMPLETED_WITH_DEFERRED_TASKS:
                        userIO.displayStatusMessage("Upgrade",
                                u.postInstallTasks);
                        break;
                    default:
                        userIO.displayStatusMessage("Upgrade", status);
                }
            }
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", throwable);
            }

            userIO.displayError(throwable);
            // Any other throwable is logged, displayed and ends the process with the UNKNOWN
            // ordinal as exit code; other outcomes return without calling System.exit.
            System.exit(InstallationStatus.UNKNOWN.ordinal());
        }
    }
}
