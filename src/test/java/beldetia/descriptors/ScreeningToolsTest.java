package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** randomms, hitstatistics and screeningoptimizer as a user runs them. */
public class ScreeningToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String TARGETS = "CCO\nCCN\nCCC\nc1ccccc1\nCC(=O)O\nCCCl\nCCBr\nOCCO\nNCCN\nCOC\n";
    private static final String ACTIVES = "CCO\nCCCO\nCCCCO\nOCCCO\nCC(O)C\nCCCCCO\nOC1CCCC1\nOCC=C\n";
    /**
     * A CF configuration with a single Tanimoto metric at threshold 0.6.
     */
    private static final String CF_CONFIG = "<ChemicalFingerprintConfiguration Version=\"0.1\">"
        + "<Parameters Length=\"512\" BondCount=\"5\" BitCount=\"2\"/>"
        + "<ScreeningConfiguration><ParametrizedMetrics>"
        + "<ParametrizedMetric Name=\"Tanimoto\" Metric=\"Tanimoto\" Threshold=\"0.6\"/>"
        + "</ParametrizedMetrics></ScreeningConfiguration></ChemicalFingerprintConfiguration>";

    /** Runs a program's main; returns what it printed on both streams. */
    private static String run(Runnable main) {
        // The original streams are restored in finally, so a main that throws does not leave
        // System.out and System.err redirected.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Both streams go to one buffer, so a message is found whichever stream it was printed on.
        PrintStream both = new PrintStream(buf, true);
        System.setOut(both);
        System.setErr(both);
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void randommsSplitsTheMoleculesByCountOrPercentage() throws Exception {
        File in = write("t.smi", TARGETS);
        File sel = new File(tmp.getRoot(), "sel.smi");
        File rest = new File(tmp.getRoot(), "rest.smi");
        // -n 3 selects exactly 3 molecules; the other 7 go to the rest file.
        run(() -> RandomMoleculeSubset.main(new String[] {in.getPath(), sel.getPath(), rest.getPath(), "-n", "3"}));
        assertEquals(3, lines(sel).size());
        assertEquals(7, lines(rest).size());
        java.util.Set<String> all = new java.util.HashSet<>(lines(sel));
        all.addAll(lines(rest));
        assertEquals("every molecule goes to exactly one output", 10, all.size());

        // 50% of 7 is rounded up to 4
        File seven = write("seven.smi", "CCO\nCCN\nCCC\nCCCl\nCCBr\nOCCO\nNCCN\n");
        // 50% of 7 is 3.5, rounded up to 4.
        run(() -> RandomMoleculeSubset.main(new String[] {seven.getPath(), sel.getPath(), rest.getPath(), "-p", "50"}));
        assertEquals(4, lines(sel).size());
        assertEquals(3, lines(rest).size());
    }

    @Test
    public void hitstatisticsIsRefusedWithoutScreenLicence() throws Exception {
        File t = write("t.smi", TARGETS);
        File a = write("a.smi", ACTIVES);
        File q = write("q.smi", "CCO\n");
        File cf = write("cf.xml", CF_CONFIG);
        String out = run(() -> HitStatistics.main(new String[] {
            t.getPath(), a.getPath(), q.getPath(), "-k", "CF", "-c", cf.getPath()}));
        // With a configuration given, the run gets as far as the licence refusal, which names the
        // product.
        assertTrue(out, out.contains("Product name: Screen"));

        // Without -c, the run stops on the missing CF configuration.
        out = run(() -> HitStatistics.main(new String[] {t.getPath(), a.getPath(), q.getPath(), "-k", "CF"}));
        assertTrue(out, out.contains("Missing CF configuration"));
    }

    @Test
    public void screeningoptimizerMakesTheRandomSetsThenIsRefused() throws Exception {
        write("t.smi", TARGETS);
        write("a.smi", ACTIVES);
        File cf = write("cf.xml", CF_CONFIG);
        write("om.xml", "<OptimizeMetricsConfiguration><Descriptors><Descriptor Type=\"CF\" ConfigFile=\""
            + cf.getPath() + "\"/></Descriptors></OptimizeMetricsConfiguration>");
        write("hs.xml", "<HitStatisticsConfiguration><Descriptors><Descriptor Type=\"CF\" ConfigFile=\""
            + cf.getPath() + "\"/></Descriptors></HitStatisticsConfiguration>");
        File rs = tmp.newFolder("rs");
        File outDir = tmp.newFolder("out");
        String dir = tmp.getRoot().getPath();
        // TargetFile and ActiveFile are resolved against InputDir; the random sets are written to
        // RandomSetDir.
        File config = write("so.xml", "<ScreeningOptimizerConfiguration>"
            + "<Input InputDir=\"" + dir + "\" OutputDir=\"" + outDir + "\" RandomSetDir=\"" + rs
            + "\" TargetFile=\"t.smi\" ActiveFile=\"a.smi\"/>"
            + "<RandomSets NewRandomSets=\"true\" NumberOfRandomSets=\"1\" NumberOfTargetTestStructures=\"5\""
            + " SelectedSets=\"1\"/>"
            + "<Configuration OptimizeMetrics=\"" + dir + "/om.xml\" HitStatistics=\"" + dir + "/hs.xml\"/>"
            + "</ScreeningOptimizerConfiguration>");
        String out = run(() -> ScreeningOptimizer.main(new String[] {config.getPath()}));
        // The random sets are written before the licence refusal: 5 target structures for each of
        // the opt and hit sets.
        assertEquals(5, lines(new File(rs, "opt-1-t.smi")).size());
        assertEquals(5, lines(new File(rs, "hit-1-t.smi")).size());
        // 35% of the 8 actives for the hit set, the rest split between opt-test and opt-query
        assertEquals(3, lines(new File(rs, "hit-1-a.smi")).size());
        // The 5 actives left after the 3 hit actives are split between opt-test and opt-query.
        assertEquals(5, lines(new File(rs, "opt-test-1-a.smi")).size() + lines(new File(rs, "opt-query-1-a.smi")).size());
        assertTrue(out, out.contains("Product name: Screen"));
    }
}
