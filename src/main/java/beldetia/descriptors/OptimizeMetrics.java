package beldetia.descriptors;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * optimizemetrics: tunes the dissimilarity thresholds of molecular descriptors on a screen. For
 * every descriptor of the configuration and every metric of it, the test (active) molecules are
 * compared with the query molecules and the targets (taken as inactives) too; the threshold is set
 * to the dissimilarity of the k-th nearest test molecule, for the k that gives the best value of
 * the chosen evaluator function of {@link MDHitEvaluator}. The descriptor configuration with the
 * tuned thresholds is written to the descriptor's {@code OutputFile}.
 * <p>
 * Configuration ({@code optimizemetrics config <xml> <target file> <test file> <query file> [-v]}):
 * <pre>
 * &lt;OptimizeMetricsConfiguration&gt;
 *   &lt;Descriptors&gt;
 *     &lt;Descriptor Type="CF" ConfigFile="cf.xml" OutputFile="cf-opt.xml"/&gt;
 *   &lt;/Descriptors&gt;
 *   &lt;Optimization EvaluatorFunction="SelectivityEffectiveness" SelectivityAsymmetry="0.5"/&gt;
 * &lt;/OptimizeMetricsConfiguration&gt;
 * </pre>
 */
public class OptimizeMetrics {

    private static final String NL = System.getProperty("line.separator");
    private static final String USAGE = NL + "OptimizeMetrics - Screening Threshold Optimization "
        + VersionInfo.getVersion() + NL + NL
        + "Tunes the dissimilarity thresholds of molecular descriptors." + NL + NL
        + "Usage: optimizemetrics config <configuration file> <target file> <test file> <query file> [-v]" + NL;

    private final Document config;
    private final String targetFile;
    private final String testFile;
    private final String queryFile;
    private final boolean verbose;

    /**
     * @param configFile the optimization configuration
     * @param targetFile molecules taken as inactives
     * @param testFile molecules known to be active
     * @param queryFile the query molecules
     */
    public OptimizeMetrics(File configFile, String targetFile, String testFile, String queryFile, boolean verbose)
            throws DocumentException {
        // The configuration is parsed here, so a malformed file fails at construction with a
        // DocumentException, before any molecule is read.
        this.config = new SAXReader().read(configFile);
        this.targetFile = targetFile;
        this.testFile = testFile;
        this.queryFile = queryFile;
        this.verbose = verbose;
    }

    /**
     * Optimizes every descriptor of the configuration and writes the results.
     *
     * @throws IOException if a descriptor configuration cannot be read or written
     */
    public void run() throws IOException, MDReaderException {
        // Optimization is optional. With no element, the evaluator function index defaults to 1
        // and the selectivity asymmetry to 0.5.
        Element opt = (Element) config.selectSingleNode("//*/Optimization");
        String function = opt == null ? null : opt.attributeValue("EvaluatorFunction");
        String alpha = opt == null ? null : opt.attributeValue("SelectivityAsymmetry");
        List<?> descriptors = config.selectNodes("//*/Descriptors/Descriptor");
        if (descriptors.isEmpty()) {
            throw new IllegalArgumentException("No Descriptors/Descriptor element in the configuration.");
        }
        for (Object o : descriptors) {
            Element e = (Element) o;
            String type = e.attributeValue("Type");
            String cfg = e.attributeValue("ConfigFile");
            if (type == null || cfg == null) {
                throw new IllegalArgumentException("A Descriptor needs Type and ConfigFile attributes.");
            }
            // ConfigFile resolves against the working directory and is read as UTF-8.
            String xml = new String(Files.readAllBytes(new File(cfg).toPath()), StandardCharsets.UTF_8);
            MolecularDescriptor md = MolecularDescriptor.newInstance(type, xml);
            // A non-numeric SelectivityAsymmetry throws NumberFormatException. main prints it, and
            // the descriptors that follow are not processed.
            float[] thresholds = optimize(md, function, alpha == null ? 0.5f : Float.parseFloat(alpha));
            // Without an OutputFile attribute the tuned configuration goes to standard output.
            String out = write(md.getParameters(), thresholds, e.attributeValue("OutputFile"));
            if (verbose) {
                System.out.println(type + ": " + out);
            }
        }
    }

    /** The tuned threshold of each parametrized metric of the descriptor. */
    float[] optimize(MolecularDescriptor md, String function, float alpha) throws MDReaderException {
        // A set of exactly one descriptor, so index 0 in useMetric, evaluateByMetric and
        // getThreshold always means md.
        MDSet set = new MDSet(1);
        set.setDescriptors(new MolecularDescriptor[] {md});
        set.setParameters(new MDSetParameters(1));
        MDReader queries = reader(queryFile, set);
        MDReader tests = reader(testFile, set);
        // All three readers share the same set, so they produce descriptors of the same kind and
        // layout.
        MDReader targets = reader(targetFile, set);
        try {
            MDSimilarity similarity = new MDSimilarity();
            similarity.setComponentWise(true);
            similarity.addQueries(queries);
            int nm = md.getNumberOfMetrics();
            for (int m = 0; m < nm; m++) {
                // Float.MAX_VALUE lets every pair pass every metric during this run, so the
                // evaluator sees all dissimilarities. The real threshold is picked afterwards.
                similarity.useMetric(0, m, Float.MAX_VALUE);
            }
            similarity.passWithOneMetric();
            similarity.passWithOneDescriptor();
            MDHitEvaluator evaluator = new MDHitEvaluator(similarity);
            evaluator.setSelectivityAsymmetryFactor(alpha);
            evaluator.setCurrentEvaluatorFunction(function == null ? 1 : evaluator.getEvaluatorFunctionIndex(function));
            evaluator.calcDissimilarity(tests, targets);
            // k ranges over the test molecules, since each candidate threshold is the
            // dissimilarity of the k-th nearest one.
            int nTests = evaluator.getNumberOfSimilars();
            float[] best = new float[nm];
            for (int m = 0; m < nm; m++) {
                // The current parametrized metric has to be set before getThreshold, so that
                // best[m] starts from this metric's configured threshold.
                md.getParameters().setCurrentParametrizedMetric(m);
                float bestValue = Float.NEGATIVE_INFINITY;
                // If there are no test molecules, the loop never runs and the configured threshold
                // is kept.
                best[m] = md.getParameters().getThreshold();
                for (int k = 1; k <= nTests; k++) {
                    float v = evaluator.evaluateByMetric(0, m, k);
                    // The strict comparison keeps the smallest k when several k give the same
                    // value.
                    if (v > bestValue) {
                        bestValue = v;
                        best[m] = evaluator.getThreshold(0, m);
                    }
                }
                if (verbose) {
                    System.out.println(md.getMetricName(m) + ": threshold " + best[m] + ", "
                        + evaluator.getEvaluatorFunctionName(evaluator.getCurrentEvaluatorFunction()) + " " + bestValue);
                }
            }
            return best;
        } finally {
            // The readers are closed even if the evaluation throws.
            queries.close();
            tests.close();
            targets.close();
        }
    }

    private static MDReader reader(String file, MDSet set) throws MDReaderException {
        // setCloneResult(false) lets the reader hand back a reused result object instead of a new
        // one per molecule.
        MDFileReader r = new MDFileReader(file, set);
        r.setGenerateId(true);
        r.setCloneResult(false);
        return r;
    }

    /**
     * Writes the descriptor configuration with the thresholds set; to standard output if no file
     * is given. Returns where it was written.
     */
    private static String write(MDParameters params, float[] thresholds, String outputFile) throws IOException {
        // Works on a clone so the descriptor's own document is left unchanged. A descriptor
        // without a document starts from its default frame.
        Document doc = params.document != null ? (Document) params.document.clone()
            : MDParameters.parse(params.getDefaultDocumentFrame());
        List<?> metrics = doc.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        // When the configuration lists no parametrized metrics, one element per tuned threshold is
        // added, with both Name and Metric set to the metric name.
        if (metrics.isEmpty()) {
            Element root = doc.getRootElement();
            Element sc = root.element("ScreeningConfiguration");
            Element pms = (sc == null ? root.addElement("ScreeningConfiguration") : sc).addElement("ParametrizedMetrics");
            for (int m = 0; m < thresholds.length; m++) {
                pms.addElement("ParametrizedMetric").addAttribute("Name", params.getMetricName(m))
                    .addAttribute("Metric", params.getMetricName(m));
            }
            metrics = doc.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        }
        // Thresholds are matched to elements by position. Any surplus on either side is left as it
        // is.
        for (int m = 0; m < thresholds.length && m < metrics.size(); m++) {
            ((Element) metrics.get(m)).addAttribute("Threshold", Float.toString(thresholds[m]));
        }
        if (outputFile == null) {
            System.out.println(doc.asXML());
            return "standard output";
        }
        // Overwrites the output file, and the writer is closed even if writing fails.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
            w.write(doc.asXML());
        }
        return outputFile;
    }

    /**
     * The program: {@code optimizemetrics config <xml> <target> <test> <query> [-v]}. Errors are
     * printed, not thrown.
     */
    public static void main(String[] args) {
        // Fewer than five arguments, or a first argument other than "config", prints the usage and
        // does nothing else.
        if (args.length < 5 || !"config".equals(args[0])) {
            System.out.println(USAGE);
            return;
        }
        // "-v" is recognised only as the sixth argument.
        boolean verbose = args.length > 5 && "-v".equals(args[5]);
        try {
            new OptimizeMetrics(new File(args[1]), args[2], args[3], args[4], verbose).run();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
        }
    }
}
