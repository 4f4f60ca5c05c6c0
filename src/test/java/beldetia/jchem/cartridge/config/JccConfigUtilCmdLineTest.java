package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;

/** The configuration utilities' command line and the parameter rules behind it. */
public class JccConfigUtilCmdLineTest {

    @Test
    public void listsOwnerPrivilegesFromCommandLineOptions() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // The subcommand name comes first, then its options; the output is SQL statements.
            JccConfigUtilCmdLine.main(new String[] {"list-sqls-for-jcc-owner-privs", "--jcc-owner", "JCHEM",
                    "--jchem-server-host", "localhost", "--jchem-server-port", "1099", "--oracle-version", "12.1"});
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s, s.contains("GRANT create indextype to JCHEM;"));
        // Host and port become a SocketPermission grant.
        assertTrue(s, s.contains("'java.net.SocketPermission', 'localhost:1099'"));
        assertTrue(s, s.contains("CUT HERE"));
    }

    @Test
    public void installParametersPrintTheirDefaultsAsXml() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            InstallParameters.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s, s.contains("<installParameters>"));
        // oracle.server.port defaults to 1521.
        assertTrue(s, s.contains("<name>oracle.server.port</name>") && s.contains("<defaultValue>1521</defaultValue>"));
    }

    @Test
    public void parameterDefaultsComeFromTheDescriptions() throws Exception {
        UpgradeParameters up = new UpgradeParameters();
        assertEquals("1521", up.oracleListenerPort.getDefaultValue());
        assertTrue(up.jccOwnerPassword.isPassword());
        assertTrue(up.oracleConnectionType.isAllowedValue("SERVICE_NAME"));
        // Only the listed values are allowed; TNS is not among them.
        assertFalse(up.oracleConnectionType.isAllowedValue("TNS"));
        // upgrade-only parameters get their descriptions too
        assertEquals("cartridge", up.oldJccDir.getDefaultValue());
        assertTrue(up.stagingSchemaPassword.isPassword());
    }

    @Test
    public void stagingSchemaMustDifferFromOwnerAndSystem() throws Exception {
        UpgradeParameters up = new UpgradeParameters();
        up.jccOwnerLogin.setUserInput("jchem");
        // Owner and staging schema differ only in case and are still refused as the same.
        up.stagingSchema.setUserInput("JCHEM");
        try {
            up.checkStagingSchema();
            fail("owner accepted as staging schema");
        } catch (IllegalArgumentException expected) {
        }
        // SYSTEM is refused whatever its case.
        up.stagingSchema.setUserInput("system");
        try {
            up.checkStagingSchema();
            fail("SYSTEM accepted as staging schema");
        } catch (IllegalArgumentException expected) {
        }
        up.stagingSchema.setUserInput("JCC_STAGING");
        up.checkStagingSchema();
        List<String> sqls = JccConfigUtilCmdLine.listPrivilegesRequiredForStagingSchema(up);
        assertTrue(sqls.toString(), sqls.contains("grant create session to JCC_STAGING"));
    }

    @Test
    public void oldInstallationIsRecognisedByItsConfigFile() throws Exception {
        // A fresh directory with no configuration file yet.
        File home = Files.createTempDirectory("oldjchem").toFile();
        UpgradeParameters up = new UpgradeParameters();
        up.pathToOldJChem.setUserInput(home.getPath());
        up.checkOldJChemHome();
        up.oldJccDir.setUserInput("cartridge");
        up.constructPathToOldJcc();
        // The old JCC path is the home plus oldJccDir, in canonical form.
        assertEquals(new File(home, "cartridge").getCanonicalPath(), up.pathToOldJcc.getUserInput());
        // No configuration file yet, so the installation is not taken as 5.0 or later.
        assertFalse(up.isOldJChem50OrLater());
        File conf = InstallParameters.jccPropFileInJccHome(new File(home, "cartridge"));
        conf.getParentFile().mkdirs();
        // An empty file is enough; only its existence is checked.
        new FileWriter(conf).close();
        assertTrue(up.isOldJChem50OrLater());
        // A home that does not exist is refused.
        up.pathToOldJChem.setUserInput(new File(home, "missing").getPath());
        try {
            up.checkOldJChemHome();
            fail("missing home accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
