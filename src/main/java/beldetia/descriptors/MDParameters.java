package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Parameters of a molecular descriptor, read from an XML configuration: the descriptor's own
 * values (read by subclasses in {@link #readValues}) and its screening configuration, a list of
 * parametrized metrics, each
 * {@code <ParametrizedMetric Name=".." Metric=".." Threshold=".." Weights=".." Normalized=".."
 * AsymmetryFactor=".." TverskyAlpha=".." TverskyBeta=".."/>} under
 * {@code ScreeningConfiguration/ParametrizedMetrics}. One parametrized metric is current.
 */
public class MDParameters {

    /** The descriptor these parameters belong to (gives the metric names). */
    protected MolecularDescriptor md;
    /** The configuration document, null until one is read. */
    protected Document document;
    /** Descriptor length in the descriptor's own units. */
    protected int length;
    /** Length of the descriptor's internal array. */
    protected int internalSize;
    /** Buffer of the descriptor's binary form. */
    protected byte[] data;
    /** The generator computing the descriptor. */
    protected MDGenerator generator;
    /** Per parametrized metric: index of its metric in the descriptor's metric list. */
    protected List<Integer> metricIndexes = new ArrayList<>();
    /** Index of the current parametrized metric. */
    protected int currentMetricIndex;

    private final List<String> metricNames = new ArrayList<>();
    private final List<Float> thresholds = new ArrayList<>();
    private final List<float[]> weights = new ArrayList<>();
    private final List<Boolean> normalized = new ArrayList<>();
    private final List<Float> asymmetryFactors = new ArrayList<>();
    private final List<float[]> tversky = new ArrayList<>();
    /**
     * Four fraction digits until setOutputPrecision is called.
     */
    private DecimalFormat decForm = decimalFormat(4);

    /** The descriptor type name of an XML configuration, from its root element name. */
    public static String getDescriptorTypeName(String xml) {
        // Example: the root "XDescriptorsConfiguration" gives "XDescriptor"; a root named just
        // "Configuration" gives null.
        String root = parse(xml).getRootElement().getName();
        String type = root.endsWith("Configuration") ? root.substring(0, root.length() - "Configuration".length()) : root;
        if (type.endsWith("Descriptors")) {
            type = type.substring(0, type.length() - 1);
        }
        return type.isEmpty() ? null : type;
    }

    /** The default configuration of the descriptor; null if it has none. */
    public String getDefaultDocumentFrame() {
        return null;
    }

    /** Sets defaults: reads the default configuration if no configuration has been read. */
    protected void initParameters() {
        // Does nothing once a configuration has been read, so fromString and fromFile keep the
        // values they read.
        if (document == null && getDefaultDocumentFrame() != null) {
            document = parse(getDefaultDocumentFrame());
            processDocument(true);
        }
    }

    /**
     * Reads a configuration.
     *
     * @param validate unused: the document is read without schema validation
     * @param all true to read every value, false only the screening configuration
     */
    public void readFromXmlString(String xml, boolean validate, boolean all) throws MDParametersException {
        // The document is replaced before its values are read; if reading them fails, the new
        // document stays.
        document = parse(xml);
        processDocument(all);
    }

    /** Reads a configuration file; see {@link #readFromXmlString}. */
    public void readFromXmlFile(File file, boolean validate, boolean all) throws MDParametersException {
        try {
            // The file is read as is, without the trimming that parse applies to strings.
            document = new SAXReader().read(file);
        } catch (DocumentException e) {
            throw new MDParametersException("Cannot read configuration " + file + ": " + e.getMessage(), e);
        }
        processDocument(all);
    }

    /** Reads all parameters from an XML string. */
    public void fromString(String parameterString) throws MDParametersException {
        readFromXmlString(parameterString, false, true);
        initParameters();
    }

    /** Reads all parameters from an XML file. */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
        initParameters();
    }

    /** Handles the document read: reads its values. */
    protected void processDocument(boolean all) throws MDParametersException {
        readValues(all);
    }

    /** Reads the values of the document; this base reads the screening configuration. */
    protected void readValues(boolean all) throws MDParametersException {
        readMetricParameters();
    }

    /** Throws if the document's root element is not the expected one. */
    public void checkDocumentVersion(String rootName, String version) throws MDParametersException {
        // Only the root element name is compared; the version argument is not checked.
        String root = document.getRootElement().getName();
        if (!root.equals(rootName)) {
            throw new MDParametersException("Invalid configuration: root element " + root + " instead of " + rootName + ".");
        }
    }

    /**
     * Reads the parametrized metrics of the screening configuration; without any, every metric of
     * the descriptor is taken with its default threshold.
     */
    public void readMetricParameters() throws MDParametersException {
        // All seven lists are cleared and refilled together, so index i means the same
        // parametrized metric in each. The current metric is reset to the first.
        metricIndexes.clear();
        metricNames.clear();
        thresholds.clear();
        weights.clear();
        normalized.clear();
        asymmetryFactors.clear();
        tversky.clear();
        currentMetricIndex = 0;
        List<?> nodes = document.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        // Without parametrized metrics every descriptor metric is taken; metrics beyond the
        // descriptor's default thresholds get 0.5. Without a descriptor the lists stay empty, and
        // the getters for the current metric throw IndexOutOfBoundsException.
        if (nodes.isEmpty()) {
            if (md != null) {
                String[] mets = md.getDissimilarityMetrics();
                float[] th = md.getDefaultDissimilarityMetricThresholds();
                for (int i = 0; i < mets.length; i++) {
                    addMetric(mets[i], i, th != null && i < th.length ? th[i] : 0.5f, null, false, 0.5f, null);
                }
            }
            return;
        }
        for (Object o : nodes) {
            Element e = (Element) o;
            String metric = e.attributeValue("Metric");
            // The name defaults to the metric, so unnamed entries are found by getMetricIndex
            // under their metric name.
            String name = e.attributeValue("Name", metric);
            if (metric == null) {
                throw new MDParametersException("Metric missing in parametrized metric " + name + ".");
            }
            int index;
            try {
                // Without a descriptor, the index is the entry's position: 0, 1, 2, ...
                index = md == null ? metricIndexes.size() : md.getDissimilarityMetricIndex(metric);
            } catch (IllegalArgumentException ex) {
                index = -1; // a screening metric (Markush "Screen"): no dissimilarity of the descriptor
            }
            float[] tv = null;
            // If either Tversky value is given, both are stored, with the missing one as 1, the
            // same default the getters use.
            if (e.attributeValue("TverskyAlpha") != null || e.attributeValue("TverskyBeta") != null) {
                tv = new float[] {number(e, "TverskyAlpha", 1), number(e, "TverskyBeta", 1)};
            }
            // Normalized is true only for the text "true" in any case; any other value, or no
            // attribute, gives false.
            addMetric(name, index, number(e, "Threshold", 0.5f), floats(e.attributeValue("Weights")),
                "true".equalsIgnoreCase(e.attributeValue("Normalized")), number(e, "AsymmetryFactor", 0.5f), tv);
        }
    }

    /**
     * One entry in each list per metric keeps the lists the same length.
     */
    private void addMetric(String name, int index, float threshold, float[] w, boolean norm, float asym, float[] tv) {
        metricNames.add(name);
        metricIndexes.add(index);
        thresholds.add(threshold);
        weights.add(w);
        normalized.add(norm);
        asymmetryFactors.add(asym);
        tversky.add(tv);
    }

    private static float number(Element e, String attribute, float def) throws MDParametersException {
        String v = e.attributeValue(attribute);
        try {
            // An absent attribute gives the default; a present but unparsable one is an error
            // rather than the default.
            return v == null ? def : Float.parseFloat(v.trim());
        } catch (NumberFormatException ex) {
            throw new MDParametersException("Invalid " + attribute + ": " + v, ex);
        }
    }

    private static float[] floats(String v) throws MDParametersException {
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        // Example: "1, 0.5;2" gives {1, 0.5, 2}. Null or blank gives null, which means unweighted.
        String[] parts = v.trim().split("[\\s,;]+");
        float[] r = new float[parts.length];
        try {
            for (int i = 0; i < r.length; i++) {
                r[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException ex) {
            throw new MDParametersException("Invalid weights: " + v, ex);
        }
        return r;
    }

    /**
     * Replaces the screening configuration by the given one (a {@code ScreeningConfiguration}
     * element or a configuration holding one) and rereads the metrics.
     */
    public void setParameters(String screeningConfiguration) throws MDParametersException {
        Element root = parse(screeningConfiguration).getRootElement();
        // Either the root itself or a direct child of it; a ScreeningConfiguration nested deeper
        // is not found.
        Element sc = "ScreeningConfiguration".equals(root.getName()) ? root : root.element("ScreeningConfiguration");
        if (sc == null) {
            throw new MDParametersException("No ScreeningConfiguration in the parameters.");
        }
        if (document == null) {
            String frame = getDefaultDocumentFrame();
            // Without a configuration, the default frame, or else a bare Configuration root,
            // receives the screening part.
            document = frame != null ? parse(frame) : DocumentHelper.createDocument(DocumentHelper.createElement("Configuration"));
        }
        Element docRoot = document.getRootElement();
        Element old = docRoot.element("ScreeningConfiguration");
        if (old != null) {
            // Only the first direct ScreeningConfiguration child is removed.
            docRoot.remove(old);
        }
        // A copy is added because sc still belongs to the parsed document, and a dom4j node can
        // have only one parent.
        docRoot.add(sc.createCopy());
        readMetricParameters();
    }

    /** The configuration as XML. */
    @Override
    public String toString() throws MDParametersException {
        if (document == null) {
            throw new MDParametersException("No configuration has been read.");
        }
        return document.asXML();
    }

    static Document parse(String xml) throws MDParametersException {
        try {
            SAXReader reader = new SAXReader();
            // Trimmed so that leading white space before an XML declaration does not fail the
            // parse.
            return reader.read(new StringReader(xml.trim()));
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid configuration: " + e.getMessage(), e);
        }
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) throws MDParametersException {
        this.length = length;
    }

    public int getInternalSize() {
        return internalSize;
    }

    public byte[] getData() {
        return data;
    }

    /** Prepares the molecule for descriptor generation: a copy in aromatic form. */
    public Molecule standardize(Molecule m) {
        // Aromatized on a copy, so the caller's molecule keeps its form.
        Molecule c = m.clone();
        c.aromatize();
        return c;
    }

    /** Generates the descriptor of the molecule with the generator. */
    protected String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException {
        return generator.generate(m, md);
    }

    public int getNumberOfMetrics() {
        return metricNames.size();
    }

    /** Index of the parametrized metric of the given name, -1 if none. */
    public int getMetricIndex(String name) {
        return metricNames.indexOf(name);
    }

    public String getMetricName() {
        return metricNames.get(currentMetricIndex);
    }

    public String getMetricName(int i) {
        return metricNames.get(i);
    }

    public void setCurrentParametrizedMetric(int i) {
        // Keeps the current index within the metrics read; a later readMetricParameters resets it
        // to 0.
        if (i < 0 || i >= metricNames.size()) {
            throw new IllegalArgumentException("Invalid parametrized metric index " + i);
        }
        currentMetricIndex = i;
    }

    public int getCurrentMetricIndex() {
        return currentMetricIndex;
    }

    /**
     * The descriptor's metric index of the current parametrized metric.
     *
     * @throws IllegalArgumentException if the descriptor does not define the metric
     */
    public int getInternalMetricIndex() {
        int index = metricIndexes.get(currentMetricIndex);
        // -1 marks a metric the descriptor does not define; see readMetricParameters.
        if (index < 0) {
            throw new IllegalArgumentException("Metric \"" + getMetricName() + "\" is not defined for " + md.getClass().getName());
        }
        return index;
    }

    public float getThreshold() {
        return thresholds.get(currentMetricIndex);
    }

    public float getThreshold(int i) {
        return thresholds.get(i);
    }

    /** Weights of the current parametrized metric, null if it is not weighted. */
    public float[] getWeights() {
        return weights.get(currentMetricIndex);
    }

    public boolean isWeighted() {
        return getWeights() != null;
    }

    /** Number of weights the given parametrized metric takes. */
    protected int getNumberOfWeights(int parametrizedMetricIndex) {
        float[] w = weights.get(parametrizedMetricIndex);
        return w == null ? 0 : w.length;
    }

    public boolean isNormalized() {
        return normalized.get(currentMetricIndex);
    }

    /** True if the current metric weighs the two descriptors differently (factor other than 0.5). */
    public boolean isAsymmetric() {
        // Exact float comparison. 0.5 is exactly representable, so both the default and a parsed
        // "0.5" count as symmetric.
        return getAsymmetryFactor() != 0.5;
    }

    public float getAsymmetryFactor() {
        return asymmetryFactors.get(currentMetricIndex);
    }

    public float getTverskyAlpha() {
        float[] tv = tversky.get(currentMetricIndex);
        // Without Tversky attributes, both weights are 1.
        return tv == null ? 1 : tv[0];
    }

    public float getTverskyBeta() {
        float[] tv = tversky.get(currentMetricIndex);
        return tv == null ? 1 : tv[1];
    }

    /**
     * Sets the descriptor whose values scale the metrics. Only the parametrizations whose metrics
     * are scaled by it keep it (see {@link PFParameters}); the others' metrics do not use it.
     */
    public void setScalingHypothesis(MolecularDescriptor hypothesis) {
    }

    /** Sets the number of fraction digits of written values. */
    public void setOutputPrecision(int digits) {
        decForm = decimalFormat(digits);
    }

    public DecimalFormat getDecForm() {
        return decForm;
    }

    private static DecimalFormat decimalFormat(int digits) {
        // US symbols keep '.' as the decimal point whatever the default locale. The pattern "0"
        // drops trailing zeros and has no grouping: with 4 digits, 0.123456 gives "0.1235" and 2.0
        // gives "2".
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(digits);
        return f;
    }
}
