package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * screen3d: the "3D Screen" licence refuses every command; behind it, the enrichment of
 * screen outputs ranks actives against inactives.
 */
public class Screen3DTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Header of a screen output. graph(0) ranks by the first score column and graph(1) by the
     * second; graph(2) is refused.
     */
    private static final String HEAD = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)\n";

    @Test
    public void licenceRefusesTheEnrichmentCommand() throws Exception {
        File a = tmp.newFile("a.txt");
        try {
            // The licence check comes before any input is read, so one empty file serves as both
            // inputs.
            Screen3D.main(new String[] {"e", a.getPath(), a.getPath()});
            fail("screen3d ran without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("3D Screen"));
        }
    }

    /** screen3d g (preprocessing) behind its check, on an input in a folder with a dot in its name. */
    @Test
    public void preprocessingWritesNextToAnInputInADottedFolder() throws Exception {
        File dir = tmp.newFolder("a.b");
        File in = new File(dir, "in.smi");
        Files.write(in.toPath(), "CCO\nOc1ccccc1\n".getBytes(StandardCharsets.UTF_8));
        // preProcess is private and is reached by reflection, because main stops at the licence
        // check.
        Method preProcess = Screen3D.class.getDeclaredMethod("preProcess", String.class, boolean.class, boolean.class,
                boolean.class, boolean.class, String.class, int.class, int.class, String.class);
        preProcess.setAccessible(true);
        // Outputs are named from the input's base name and written beside it, so the dot in "a.b"
        // must not be taken as the start of the extension.
        preProcess.invoke(null, in.getPath(), false, false, true, false, "mrv", -1, -1, null);
        assertTrue(new File(dir, "in.ser").length() > 0);
        String res = new String(Files.readAllBytes(new File(dir, "in_res.mrv").toPath()), StandardCharsets.UTF_8);
        // Counting "<molecule" gives one entry per input line: 2.
        assertEquals(2, res.split("<molecule", -1).length - 1);
    }

    @Test
    public void enrichmentOfRankedScores() throws Exception {
        File act = tmp.newFile("act.txt");
        File inact = tmp.newFile("inact.txt");
        // ranked by score: A(9) I(8) A(7) I(6) I(5) I(4) ... ties: A 3.00 after I 3.00
        Files.write(act.toPath(), (HEAD + "0 9.00 0.90 5 100.00 1 1\n1 7.00 0.20 5 100.00 1 2\n2 3,00 0,10 5 100.00 1 3\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(inact.toPath(), (HEAD + "0 8.00 0.80 5 1 1 1\n1 6.00 0.85 5 1 1 2\n2 5.00 0.1 5 1 1 3\n"
                + "3 4.00 0.1 5 1 1 4\n4 3.00 0.1 5 1 1 5\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EnrichmentGraph g = new EnrichmentGraph(new PrintStream(bytes, true, "UTF-8"));
        // Row 2 of the actives uses decimal commas; the ranking comment above reads them as 3.00
        // and 0.10.
        g.readFile(act.getPath(), true);
        g.readFile(inact.getPath(), false);
        g.graph(0);
        String out = bytes.toString("UTF-8");
        // Each row pairs the percentage of the ranked list with the percentage of actives found.
        // The top 1 of 8 (12.5%) holds 1 of 3 actives (33.33%); the top 3 (37.5%) hold 2 of 3.
        assertTrue(out, out.contains("12.50 33.33\n") && out.contains("37.50 66.67\n") && out.contains("100.00 100.00\n"));
        // 3 actives in 8: the top 1 (12.5%) is active, so EF = 1 / (3/8)
        assertEquals(8.0 / 3, g.enrichmentFactor(0.1), 1e-9);
        // pairs active before inactive: 5 + 4 + 0 of 15
        assertEquals(9.0 / 15, g.rocArea(), 1e-9);

        // graph(1) re-ranks the same rows by the second score column.
        g.graph(1);
        // by Tanimoto: A .9, I .85, I .8, A .2, then I .1 x3 before A .1
        assertEquals((5 + 3 + 0) / 15.0, g.rocArea(), 1e-9);
        try {
            g.graph(2);
            fail("column 2 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
