package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.PropertiesUserIO;
import beldetia.jchem.cartridge.install.schema.SchemaObjectId;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import static org.junit.Assert.*;

/** The install/upgrade command line and the rules its steps rest on. */
public class InstallCmdLineTest {

    @Test
    public void optionsOfTheCommandLine() throws Exception {
        File answers = File.createTempFile("answers", ".properties");
        try (Writer w = new FileWriter(answers)) {
            w.write("jcart.owner.login=JCHEM\n");
        }
        // --unattended takes the answers file that follows it and makes it the user IO, and
        // --jcserver-only is read after that path. The path is kept exactly as given.
        InstallCmdLine cmd = new InstallCmdLine(new String[] {"--unattended", answers.getPath(), "--jcserver-only"});
        assertTrue(cmd.getUserIO() instanceof PropertiesUserIO);
        assertTrue(cmd.jcServerOnly);
        assertEquals(answers.getPath(), cmd.unattendedParamFile);
        try {
            // An unknown option is refused when the command line is built, before any install step
            // runs.
            new InstallCmdLine(new String[] {"--no-such-option"});
            fail("unknown option accepted");
        } catch (IllegalArgumentException expected) {
        }
        // the exit code of a run is the status's ordinal: success is 0
        assertEquals(0, InstallationStatus.COMPLETED.ordinal());
    }

    /** No database listens at localhost:1, so every login fails there. */
    @Test(timeout = 60000)
    public void unattendedInstallEndsAtTheFailedLogin() throws Exception {
        File answers = File.createTempFile("answers", ".properties");
        // The run is tried once with no DBA ("!") and once with a DBA login. Either way it must
        // end at the first login to the database.
        for (String dba : new String[] {"dba.login=!\n", "dba.login=system\ndba.password=x\n"}) {
            // FileWriter truncates, so each round writes the answers file afresh.
            try (Writer w = new FileWriter(answers)) {
                w.write("oracle.server.host=localhost\noracle.server.port=1\noracle.server.instance=ORCL\n"
                        + dba + "jcart.owner.login=JCHEM\njcart.owner.password=secret\n");
            }
            try {
                new InstallCmdLine(new String[] {"--unattended", answers.getPath()}).install();
                fail("installed without a database");
            } catch (SQLException expected) {
                // The message names host:port:instance, which is the SID form of the URL. So the
                // configured values reached the connection.
                assertTrue(expected.getMessage(), expected.getMessage().contains("localhost:1:ORCL"));
            }
        }
    }

    @Test(timeout = 60000)
    public void upgradeTakesPipedPasswords() throws Exception {
        File oldHome = Files.createTempDirectory("oldjchem").toFile();
        // The upgrade reads the old connection settings from cartridge/conf/jcart.properties under
        // the old JChem home. The empty piped answers keep these values.
        File conf = new File(oldHome, "cartridge/conf/jcart.properties");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "oracle.server.host=localhost\noracle.server.port=1\noracle.server.instance=ORCL\n"
                .getBytes(StandardCharsets.UTF_8));
        // old JChem home, its cartridge directory, connection type, host, port, instance (the old
        // values), no DBA, owner, owner's password
        String piped = oldHome.getPath() + "\ncartridge\n\n\n\n\n!\nJCHEM\nsecret\n";
        UpgradeCmdLine cmd = new UpgradeCmdLine(new String[0]);
        // The user IO is replaced after construction so that the answers come from the piped text.
        // Its output is discarded.
        cmd.userIO = new CmdLineUserIO(new ByteArrayInputStream(piped.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(new ByteArrayOutputStream()), null);
        try {
            cmd.upgrade();
            fail("upgraded without a database");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("localhost:1:ORCL"));
        }
    }

    @Test
    public void sqlScriptGetsTheOwner() throws Exception {
        File in = File.createTempFile("jchem_cart", ".sql");
        File out = File.createTempFile("jchem_cart", ".sql_i");
        Files.write(in.toPath(), "create package <JCC-OWNER-SCHEMA>.p as\ncall <jcc-owner-schema>.x;\n"
                .getBytes(StandardCharsets.UTF_8));
        // Both upper and lower case placeholders are replaced, and the $ in the owner name comes
        // through literally.
        ChUrl.prepareSqlScript("JC$OWNER", in, out);
        assertEquals("create package JC$OWNER.p as\ncall JC$OWNER.x;\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void schemaObjectsAreComparedIgnoringCase() {
        // Type and name both compare ignoring case, but PACKAGE and PACKAGE BODY stay distinct
        // objects.
        assertEquals(new SchemaObjectId("package body", "jchem_core_pkg"),
                new SchemaObjectId("PACKAGE BODY", "JCHEM_CORE_PKG"));
        assertNotEquals(new SchemaObjectId("PACKAGE", "JCHEM_CORE_PKG"),
                new SchemaObjectId("PACKAGE BODY", "JCHEM_CORE_PKG"));
        // toString gives the type, then the name, both upper-cased.
        assertEquals("SEQUENCE JC_SQ", new SchemaObjectId("sequence", "jc_sq").toString());
    }
}
