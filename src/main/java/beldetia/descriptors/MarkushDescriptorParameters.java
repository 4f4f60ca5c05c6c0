package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenHandlerFactoryImpl;

import java.io.File;

import org.dom4j.Element;

public class MarkushDescriptorParameters extends MDParameters {

    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
            "    <StandardizerConfiguration Version=\"0.1\">\n" +
            "        <Actions>\n" +
            "            <Aromatize ID=\"aromatize\" Type=\"basic\"/>\n" +
            "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n" +
            "        </Actions>\n" +
            "    </StandardizerConfiguration>\n";

    /**
     * Filled in once when the class loads, with Type "AtomStat", an empty Config, and the current
     * table version from VersionInfo.
     */
    private static final String DEFAULT_XML_CONFIG =
            String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<MarkushDescriptorConfiguration Version=\"1.0\" schemaLocation=\"\">\n" +
            "    <Parameters Type=\"%s\" Config=\"%s\" Version=\"%s\"/>\n" +
            DEFAULT_STANDARDIZER_XML_CONFIG +
            "    <ScreeningConfiguration>\n" +
            "       <ParametrizedMetrics>\n" +
            "            <ParametrizedMetric Name=\"Screen\" ActiveFamily=\"Generic\"\n" +
            "                 Metric=\"Screen\" Threshold=\"0.5\"/>\n" +
            "       </ParametrizedMetrics>\n" +
            "    </ScreeningConfiguration>\n" +
            "</MarkushDescriptorConfiguration>\n", "AtomStat", "",
                    VersionInfo.getJChemTableVersion());

    private Element parameters = null;

    /**
     * Within this class it is assigned only by readValues, from the Type and Config attributes.
     */
    MarkushScreenHandler screenHandler;


    /**
     * Constructs MarkushDescriptorParameters object with no parameters.
     */
    public MarkushDescriptorParameters() {
        // The embedded descriptor is created before the parameters are initialised, and the
        // generator is built last.
        initEmbeddedMD();

        initParameters();

        initGenerator();
        currentMetricIndex = 0;
    }

    /**
     * Constructs MarkushDescriptorParameters object from parameters
     * present in an xml parameter file
     *
     * @param parameterFile a file which contains parameters in xml format
     */
    public MarkushDescriptorParameters(File parameterFile) throws MDParametersException {
        initEmbeddedMD();
        // The file is read before initParameters and initGenerator run, in the same order as the
        // string constructor.
        readFromXmlFile(parameterFile, false, true);
        initParameters();
        initGenerator();
        currentMetricIndex = 0;
    }

    /**
     * Constructs MarkushDescriptorParameters object from parameters present as an
     * xml-format string
     *
     * @param XMLconfig an xml-formatted parameter string
     */
    public MarkushDescriptorParameters(String XMLconfig) throws MDParametersException {
        initEmbeddedMD();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
        currentMetricIndex = 0;
    }

    private void initScreenHandler(String screenType, String screenConfig) {
        screenHandler = new MarkushScreenHandlerFactoryImpl().constructScreenHandler(screenType, screenConfig);
    }

    /**
     * Sets Markush descriptor parameters from an xml-formatted string.
     *
     * @param parameterString xml-formatted parameter string
     */
    @Override
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // Reparsing rebuilds the generator as well.
        initGenerator();
    }

    /**
     * Sets Markush descriptor parameters present in an xml parameter file.
     *
     * @param parameterFile an xml parameter file
     */
    @Override
    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    protected final void initGenerator() throws MDParametersException {
        generator = new MarkushDescriptorGenerator();
    }

    protected final void initEmbeddedMD() {
        md = new MarkushDescriptor();
    }


    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    public static String getDefaultStandardizerConfiguration() {
        return DEFAULT_STANDARDIZER_XML_CONFIG;
    }

    /**
     * Checks for supported document version.
     *
     * @param all if true the Parameters element is read as well
     *
     * @throws MDParametersException if unsupported document version has been found
     */
    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        // The version is checked before the Parameters element is looked up. A missing element is
        // an error only when all is true.
        checkDocumentVersion("MarkushDescriptorConfiguration", VersionInfo.getVersion());

        if (all) {
            parameters = (Element) document.selectSingleNode(
                    "//MarkushDescriptorConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("MarkushDescriptor configuration error: " +
                        "missing <Parameters>");
            }
        }

        // Runs after parameters is captured, since readValues reads that element.
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);
        // Missing Type or Config attributes become empty strings. Each call replaces the previous
        // screen handler.
        String type = parameters.attributeValue("Type");
        if (type == null) {
            type = "";
        }
        String config = parameters.attributeValue("Config");
        if (config == null) {
            config = "";
        }
        initScreenHandler(type, config);
    }

}
