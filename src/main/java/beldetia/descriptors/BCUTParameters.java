package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class BCUTParameters extends MDParameters {

    /**
     * Used when no configuration is given. It sets one Burden type with 2 lowest and 2 highest
     * eigenvalues.
     */
    private static final String DEFAULT_XML_CONFIG
      = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<BCUTDescriptorsConfiguration Version=\"\" schemaLocation=\"\">\n" +
        "    <BCUTDescriptors>\n" +
        "        <BCUT Type=\"Burden\" Lowest=\"2\" Highest=\"2\" />\n" +
        "    </BCUTDescriptors>\n" +
        "    <ScreeningConfiguration>\n" +
        "        <ParametrizedMetrics>\n" +
        "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
        "                Metric=\"Euclidean\" Threshold=\"1500\" />\n" +
        "        </ParametrizedMetrics>\n" +
        "    </ScreeningConfiguration>\n" +
        "</BCUTDescriptorsConfiguration>\n";

    /** tells how many eigenvalues of the Burden matrix
     * is included in the descriptor in the ascending order
     */
    private int[] lowestCount;

    /** tells how many eigenvalues of the Burden matrix
     * is included in the descriptor in the descending order
     */
    private int[] highestCount;

    /** defines the type of descriptor */
    private String[] type;                  

    /** descriptor generator instance */
    private BCUTGenerator generator = null;

    /** Constructs a default configuration. */
    public BCUTParameters() {
        // Each parameter object owns a fresh descriptor. initParameters must run after the
        // configuration is read.
        md = new BCUT();
        initParameters();
    }

    /**
     * Constructs a <code>BCUTParameters</code> instance
     * configured with the XML description in <code>configFile</code>.
     *
     * @param configFile a <code>File</code> instance with the XML configuration.
     * @throws MDParametersException if the configuration in
     * <code>configFile</code> is invalid.
     */
    public BCUTParameters(File configFile) throws MDParametersException {
        md = new BCUT();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    /**
     * Constructs a <code>BCUTParameters</code> instance configured with
     * the XML <i>String</i> in <code>XMLconfig</code>.
     *
     * @param XMLconfig the XML configuration.
     * @throws MDParametersException if the configuration string is invalid.
     */

    public BCUTParameters(String XMLconfig) throws MDParametersException {
        md = new BCUT();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }

    /**
     * Returns the descriptor configuration string, or <code>null</code>
     * if it cannot be built.
     */
    public String toString() {
        try {
            return super.toString();
        } catch (MDParametersException p) {
            return null;
        }
    }

    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
    }

    /**
     * Returns how many of the lowest eigenvalues are included
     * for the descriptor type at the given index.
     */
    public int getLowestEigenvaluesCount(int idx) {
        return lowestCount[idx];
    }

    public int getHighestEigenvaluesCount(int idx) {
        return highestCount[idx];
    }


    public String getType(int idx) {
        return type[idx];
    }

    public int getTypeCount() { return type.length; }


    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    protected void initParameters() {
        super.initParameters();

        // The total is the sum over types of lowest plus highest counts. The default configuration
        // gives 4.
        int length = 0;
        for (int i = 0; i < lowestCount.length; i++) {
            length += lowestCount[i] + highestCount[i];
        }
        setLength(length);
        // Uses 4 bytes per float plus one leading byte, so the default gives 17 bytes.
        data = new byte[getLength() * 4 + 1];
        generator = new BCUTGenerator();
    }

    protected String[] generate(Molecule m, MolecularDescriptor bc) throws MDGeneratorException {
        return generator.generate(m, bc);
    }

    protected int getNumberOfWeights(int parametrizedMetricIndex)
            throws IllegalArgumentException {
        // Looks up currentMetricIndex, not the argument, so the result depends on the current
        // metric.
        int dissimilarityMetricIndex = metricIndexes.get(currentMetricIndex);
        switch (dissimilarityMetricIndex) {
            case 0:
                return getLength();

            default:
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }

    protected void readValues(boolean all) throws MDParametersException {

        List<Element> bcutNodes =
                document.selectNodes("//BCUTDescriptorsConfiguration/BCUTDescriptors/BCUT");
        // If the first root element has no BCUT nodes, falls back to the BCUTConfiguration root
        // name.
        if (bcutNodes.isEmpty())
            bcutNodes = document.selectNodes("//BCUTConfiguration/BCUTDescriptors/BCUT");

        if (!bcutNodes.isEmpty()) {

            int descriptorCount = bcutNodes.size();
            type = new String[descriptorCount];
            lowestCount = new int[descriptorCount];
            highestCount = new int[descriptorCount];

            for (int i=0; i<descriptorCount; i++) {
                type[i] = bcutNodes.get(i).attributeValue("Type");

                String lowest = bcutNodes.get(i).attributeValue("Lowest");
                // A missing Lowest or Highest attribute means 0 values. A non-numeric value throws
                // NumberFormatException.
                if (lowest != null)
                    lowestCount[i] = Integer.parseInt(lowest);
                else 
                    lowestCount[i] = 0;

                String highest = bcutNodes.get(i).attributeValue("Highest");
                if (highest != null)
                    highestCount[i] = Integer.parseInt(highest);
                else 
                    highestCount[i] = 0;
            }
            // Metric settings are read only when at least one BCUT node exists.
            readMetricParameters();
        } else
            throw new MDParametersException("Parameter configuration error. ");
    }
}
