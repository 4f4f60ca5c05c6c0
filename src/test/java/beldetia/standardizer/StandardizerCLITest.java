package beldetia.standardizer;

import static beldetia.standardizer.BehindLicence.canonical;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * standardize from its start: the licence-free actions run, a licensed action ends with the
 * licence error, a configuration that is neither a file nor an action string is refused.
 */
public class StandardizerCLITest {

    /** Runs the CLI in a new JVM (it ends with System.exit); returns exit code, stdout, stderr. */
    private static String[] run(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(StandardizerCLI.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        p.getOutputStream().close();
        String out = read(p.getInputStream());
        String err = read(p.getErrorStream());
        return new String[] {Integer.toString(p.waitFor()), out, err};
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void standardizesStringsAndRefusesWithoutLicence() throws Exception {
        String[] ok = run("[H]OC(=O)C1=CC=CC=C1", "-c", "aromatize..removeexplicith", "--single-thread");
        assertEquals(ok[2], "0", ok[0]);
        assertEquals(canonical("OC(=O)c1ccccc1"), ok[1].trim());

        String[] refused = run("CC(=O)[O-]", "-c", "neutralize");
        assertEquals("1", refused[0]);
        assertEquals("", refused[1].trim());
        assertTrue(refused[2], refused[2].contains("Standardizer"));

        String[] unknown = run("CCO", "-c", "nosuchaction");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[2], unknown[2].contains("Configuration can not be recognized: \"nosuchaction\""));
    }

    @Test
    public void failedMoleculeEndsWithStatusOne() throws Exception {
        File in = File.createTempFile("standardize", ".smi");
        in.deleteOnExit();
        Files.write(in.toPath(), "CCO\nC1CC(\n".getBytes(StandardCharsets.UTF_8));
        String[] failed = run(in.getPath(), "-c", "removeexplicith", "--single-thread");
        assertEquals(failed[2], "1", failed[0]);
    }

    @Test
    public void helpListsUsageAndActions() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            StandardizerCLI.main(new String[] {"-h"});
            StandardizerCLI.main(new String[] {"-ha"});
        } finally {
            System.setOut(old);
        }
        String text = buf.toString();
        assertTrue(text.contains("standardize [input file(s)/string(s)] -c <config file/string> [options]"));
        assertTrue(text.contains("removeexplicitH"));
    }
}
