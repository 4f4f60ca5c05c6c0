package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The react command: its arguments, and the licence refusal it ends with when no Reactor licence
 * is present.
 */
public class ReactCommandTest {

    /**
     * Passes stderr as the failure message so a wrong exit code shows the error text; returns
     * stdout at index 0 and stderr at index 1.
     */
    private static String[] run(int expectedRc, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int rc = ConcurrentReactorProcessor.run(args, new PrintStream(out, true), new PrintStream(err, true));
        assertEquals(err.toString(), expectedRc, rc);
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    public void reactEndsWithTheLicenceRefusal() {
        String[] r = run(1, "-r", "[C:1](=[O:2])[OH:3].[N:4]>>[C:1](=[O:2])[N:4]", "CC(O)=O", "CN");
        assertTrue(r[1], r[1].contains("Reactor"));
        // The refusal goes only to stderr; nothing is printed as a product.
        assertEquals("", r[0]);
    }

    @Test
    public void argumentErrorsShowTheUsage() {
        // Argument errors exit with 2 and print the usage to stderr; "-h" exits with 0 and prints
        // the help to stdout.
        assertTrue(run(2, "CC(O)=O")[1].contains("Usage: react"));
        assertTrue(run(2, "-r")[1].contains("Missing option value"));
        assertTrue(run(2, "-q", "x")[1].contains("Unknown option: -q"));
        assertTrue(run(0, "-h")[0].contains("--mode"));
    }
}
