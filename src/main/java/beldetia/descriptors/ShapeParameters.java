package beldetia.descriptors;

import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;

import com.beldetia.version.VersionInfo;
import com.google.common.annotations.Beta;

import java.io.File;

import org.dom4j.Element;

/**
 * Shape Screening Parameters based on the generic MDParameters class.
 * The parameters consist of a beldetia.descriptors.ShapeDescriptor object,
 * parameters for generating the shape presentation and standardizing
 * input molecules, and ParametrizedMetric objects describing the screening
 * target and some details
 */

@Beta
public class ShapeParameters extends MDParameters {

    /* Constants for default parameters */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
        "    <StandardizerConfiguration Version =\"0.1\">\n" +
        "        <Actions>\n" +
        "            <Action ID=\"aromatize\" Act=\"aromatize\" type=\"basic\"/>\n" +
        "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n" +
        "        </Actions>\n" +
        "    </StandardizerConfiguration>\n";

    /**
     * Default values here must agree with the -1 sentinels below only when no document is read; a
     * read replaces them through readValues.
     */
    private static final String DEFAULT_GENERATOR_XML_CONFIG =
        "    <Generator>\n" +
        "        <FlexibleRingSize Value=\"8\" />\n" +
        "        <FlexibleRingRotatableBondCount Value=\"4\"/>\n" +
        "        <Coloring Value=\"EXTENDED_ATOMTYPES\"/>\n" +
        "    </Generator>\n";

    /**
     * Built by plain concatenation, so both section constants above must be valid XML fragments
     * ending in a newline.
     */
    private static final String DEFAULT_XML_CONFIG =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<ShapeConfiguration Version =\"0.1\" schemaLocation=\"\">\n" +
        DEFAULT_STANDARDIZER_XML_CONFIG +
        DEFAULT_GENERATOR_XML_CONFIG +
        "    <ScreeningConfiguration>\n" +
        "       <ParametrizedMetrics>\n" +
        "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
        "                 Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
        "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
        "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
        "       </ParametrizedMetrics>\n" +
        "    </ScreeningConfiguration>\n" +
        "</ShapeConfiguration>\n";

    /* Private variables */
    private Element generatorConfig;
    private boolean flexible = false;
    /**
     * -1 means unset: initGenerator then leaves the factory's own ring size in place. Any value 0
     * or above is passed on.
     */
    private int flexibleRingSize = -1;
    /**
     * Same -1 convention as flexibleRingSize, for the rotatable bond count.
     */
    private int flexibleRingBonds = -1;
    private AlignmentProperties.ColoringScheme color = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
    private AlignmentMoleculeFactory amf;

    /**
     * Default constructior.
     * Selects default parameters and generator.
     */
    public ShapeParameters() {
        // The embedded descriptor must exist before any XML is read, because reading and
        // initParameters work on it.
        super();
        initEmbeddedMD(); //! do not move
        initGenerator();
        // Selects the first parametrized metric; with the default document that is the Tanimoto
        // entry.
        super.currentMetricIndex = 0;
    }

    /**
     * Constructor starting from a configuration file.
     * @param f Configuration file (XML format)
     */
    public ShapeParameters(final File f) throws MDParametersException {
        super();
        initEmbeddedMD(); //! do not move
        // readValues fills the ring and coloring fields from this read, so initGenerator has to
        // run after it to use them.
        super.readFromXmlFile(f, false, true);
        super.initParameters();
        initGenerator();
        super.currentMetricIndex = 0;
    }

    /**
     * Constructor starting from an XML configuration string.
     * @param s String containing an XML configuration
     */
    public ShapeParameters(final String s) throws MDParametersException {
        super();
        initEmbeddedMD(); //! do not move
        super.readFromXmlString(s, false, true);
        super.initParameters();
        initGenerator();
        super.currentMetricIndex = 0;
    }

    /**
     * {@inheritDoc}
     * In addition to superclass method, initializes the alignment
     * molecule generator (@ see initGenerator() ).
     * @param parameterString
     * @throws MDParametersException  @see MDParameters.fromString(String s)
     * @see MDParameters.fromString(String s)
     */
    @Override
    public void fromString(final String parameterString) throws MDParametersException {
        // The parent may reread ring and coloring values, so the factory and generator are rebuilt
        // after it to match.
        super.fromString(parameterString);
        initGenerator();
    }

    /**
     * Only stores the flag; initGenerator does not read it, so the factory is not rebuilt.
     */
    public void setFlexible(final boolean flexib) {
        this.flexible = flexib;
    }

    boolean isFlexible() {
        return this.flexible;
    }

    AlignmentMoleculeFactory getAlignmentMoleculeFactory() {
        return this.amf;
    }

    /* Initializer methods */

    /**
     * Initializes the shape presentation generator.
     */
    protected final void initGenerator() throws MDParametersException {
        // A new factory is made on every call, so settings from an older one never carry over.
        this.amf = new AlignmentMoleculeFactory();
        this.amf.setGenerateDistanceRanges(true);
        this.amf.setNotSpecCase(AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME);
        // Sentinel checks: a value is applied only after readValues has set it to 0 or more.
        if (this.flexibleRingSize > -1) {
            this.amf.setFlexibleRingSize(this.flexibleRingSize);
        }
        if (this.flexibleRingBonds > -1) {
            this.amf.setFlexibleRingRotatableBondCount(this.flexibleRingBonds);
        }

        this.amf.setColor(color);
        // The generator and the factory always take the same coloring scheme.
        this.generator = new ShapeGenerator(color);
    }

    @Override
    public void fromFile(final File f) throws MDParametersException {
        // Rebuilds the generator as fromString does, so values read from the file take effect.
        super.fromFile(f);
        initGenerator();
    }

    /**
     * Initializes the embedded MolecularDescriptor object to a ShapeDescriptor.
     */
    protected final void initEmbeddedMD() {
        this.md = new ShapeDescriptor();
    }

    /**
     * Returns the default configuration string.
     * @return the default configuration string.
     */
    @Override
    public String getDefaultDocumentFrame() {
        return ShapeParameters.DEFAULT_XML_CONFIG;
    }

    /**
     * Returns the default StandardizerConfiguration section in XML.
     * @return the default StandardizerConfiguration section in XML.
     */
    public static String getDefaultStandardizerConfiguration() {
        return ShapeParameters.DEFAULT_STANDARDIZER_XML_CONFIG;
    }

    /**
     * Processes the DOM document selecting the ShapeConfiguration and Generator nodes.
     * @param all
     * @throws MDParametersException
     */
    @Override
    protected void processDocument(final boolean all) throws MDParametersException {
        // Runs before node selection, so a wrong root or version fails before the Generator check.
        super.checkDocumentVersion("ShapeConfiguration", VersionInfo.getVersion());
        if (all) {
            // select nodes
            this.generatorConfig =
                    (Element) this.document.selectSingleNode("//ShapeConfiguration/Generator");

            // readValues dereferences generatorConfig without null checks, so a missing Generator
            // is rejected here. When all is false the field keeps its earlier value.
            if (this.generatorConfig == null) {
                throw new MDParametersException("Shape configuration error: missing <Generator>");
            }
        }

        super.processDocument(all);
    }

    /**
     * Reads the values from the Generator section into this object.
     * @param all
     * @throws MDParametersException
     */
    @Override
    protected void readValues(final boolean all) throws MDParametersException {
        super.readValues(all);

        // Throws NumberFormatException, not MDParametersException, if the element or attribute is
        // missing or is not an integer.
        this.flexibleRingSize = Integer.parseInt(this.generatorConfig.element("FlexibleRingSize").attributeValue("Value"));
        this.flexibleRingBonds = Integer.parseInt(this.generatorConfig.element("FlexibleRingRotatableBondCount").attributeValue("Value"));

        String c = this.generatorConfig.element("Coloring").attributeValue("Value");
        // Cleared first so a name that matches no enum constant shows up as null. Matching ignores
        // case, so "extended_atomtypes" is accepted.
        this.color = null;
        for (int i = 0; i < AlignmentProperties.ColoringScheme.values().length; i++) {
            if (c.equalsIgnoreCase(AlignmentProperties.ColoringScheme.values()[i].name())) {
                this.color = AlignmentProperties.ColoringScheme.values()[i];
            }
        }
        if (this.color == null) {
            throw new MDParametersException("Invalid coloring scheme is defined in the xml: " + c);
        }
    }
}
