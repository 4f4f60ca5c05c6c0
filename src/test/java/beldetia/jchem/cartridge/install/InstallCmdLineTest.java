package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.PropertiesUserIO;
import beldetia.jchem.cartridge.install.schema.SchemaObjectId;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** J26: the install/upgrade command line and the rules its steps rest on. */
public class InstallCmdLineTest {

    @Test
    public void optionsOfTheCommandLine() throws Exception {
        File answers = File.createTempFile("answers", ".properties");
        try (Writer w = new FileWriter(answers)) {
            w.write("jcart.owner.login=JCHEM\n");
        }
        InstallCmdLine cmd = new InstallCmdLine(new String[] {"--unattended", answers.getPath(), "--jcserver-only"});
        assertTrue(cmd.getUserIO() instanceof PropertiesUserIO);
        assertTrue(cmd.jcServerOnly);
        assertEquals(answers.getPath(), cmd.unattendedParamFile);
        try {
            new InstallCmdLine(new String[] {"--no-such-option"});
            fail("unknown option accepted");
        } catch (IllegalArgumentException expected) {
        }
        // the exit code of a run is the status's ordinal: success is 0
        assertEquals(0, InstallationStatus.COMPLETED.ordinal());
    }

    @Test
    public void sqlScriptGetsTheOwner() throws Exception {
        File in = File.createTempFile("jchem_cart", ".sql");
        File out = File.createTempFile("jchem_cart", ".sql_i");
        Files.write(in.toPath(), "create package <JCC-OWNER-SCHEMA>.p as\ncall <jcc-owner-schema>.x;\n"
                .getBytes(StandardCharsets.UTF_8));
        ChUrl.prepareSqlScript("JC$OWNER", in, out);
        assertEquals("create package JC$OWNER.p as\ncall JC$OWNER.x;\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void schemaObjectsAreComparedIgnoringCase() {
        assertEquals(new SchemaObjectId("package body", "jchem_core_pkg"),
                new SchemaObjectId("PACKAGE BODY", "JCHEM_CORE_PKG"));
        assertNotEquals(new SchemaObjectId("PACKAGE", "JCHEM_CORE_PKG"),
                new SchemaObjectId("PACKAGE BODY", "JCHEM_CORE_PKG"));
        assertEquals("SEQUENCE JC_SQ", new SchemaObjectId("sequence", "jc_sq").toString());
    }
}
