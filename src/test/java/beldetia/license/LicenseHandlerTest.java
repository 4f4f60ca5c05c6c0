package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence report of {@code LicenseHandler <licence file>}, run in a fresh JVM as from the
 * command line: a made-up licence file is read and refused.
 */
public class LicenseHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportRefusesAMadeUpLicenceFile() throws Exception {
        File lic = tmp.newFile("madeup.cxl");
        // The signature "AAAA" cannot verify, so the licence must be refused.
        Files.write(lic.toPath(), ("<BeldeTia><License>"
                + "<Field name=\"Software\" value=\"Reactor\"/><Field name=\"Licensee\" value=\"Nobody\"/>"
                + "<Signature>AAAA</Signature></License></BeldeTia>").getBytes(StandardCharsets.UTF_8));
        File out = tmp.newFile("out.txt");
        // A separate JVM runs LicenseHandler's main as the command line would. user.home points at
        // the temporary folder, not the real home directory.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
                LicenseHandler.class.getName(), lic.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        // The run ends with status 0 even though the licence is refused.
        assertEquals(0, p.waitFor());
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertFalse(printed, printed.contains("Exception"));
        assertTrue(printed, printed.contains("License signature is not valid: Reactor (Nobody)"));
        // the report and the technical report are printed; no licence stands
        assertTrue(printed, printed.contains("----------"));
    }
}
