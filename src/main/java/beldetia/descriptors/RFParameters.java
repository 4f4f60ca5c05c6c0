package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.io.File;

import org.dom4j.Element;

/**
 * Reaction fingerprint parameters.
 */
public class RFParameters extends MDParameters {
    /**
     * Must stay a multiple of 128, since setLength rejects any other value; the no-argument
     * constructor passes it there.
     */
    public static final int DEFAULT_LENGTH = 2048;

    public static final int DEFAULT_BOND_COUNT = 6;

    public static final int DEFAULT_BITS_SET = 2;

    /** Maximum bond count between atoms. */
    private int bondCount = DEFAULT_BOND_COUNT;

    /** Number of bits set for one coded element. */
    private int bitCount = DEFAULT_BITS_SET;

    private Element parameters = null;

    private RFGenerator generator = null;

    private boolean reactionMappingIncomplete;
    private boolean useStandardization = true;

    /**
     * Default constructor.
     */
    public RFParameters() {
        init();
        setLength(DEFAULT_LENGTH);
    }

    /**
     * Creates RFParameters from the file given.
     * @param configFile the configuration file.
     * @throws MDParametersException if parameters cannot be read from the file.
     */
    public RFParameters(final File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Creates RFParameters from the content of the XML document given.
     * @param XMLconfig the XML block containing all parameters.
     * @throws MDParametersException if any parameter is missing.
     */
    public RFParameters(final String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Reads the parameters from the given string and recreates the generator.
     */
    @Override
    public void fromString(final String parameterString)
            throws MDParametersException {
        super.fromString(parameterString);
        initGenerator();
    }

    /**
     * Reads the parameters from the given file and recreates the generator.
     */
    @Override
    public void fromFile(final File parameterFile)
            throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    /**
     * Sets the fingerprint length, which must be a multiple of 128.
     */
    @Override
    public void setLength(final int length) throws MDParametersException {
        // A length of 0 passes this check; it yields an internalSize of 0 and a one-byte data
        // buffer.
        if (length % 128 != 0) {
            throw new MDParametersException(
                    "Fingerprint length should be multiple of 128.");
        }

        super.setLength(length);
        // Buffers are sized from the new length before the generator is recreated, so both always
        // match the last accepted length.
        initParameters();
        initGenerator();

        // parameters is null until a document with a Parameters element has been processed, so
        // setting values on a default instance only changes the fields.
        if (parameters != null) {
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }

    /**
     * @param count The count to set.
     */
    public void setBondCount(final int count) {
        bondCount = count;

        if (parameters != null) {
            parameters.addAttribute("BondCount", Integer.toString(count));
        }
    }

    /**
     * @param count The count to set.
     */
    public void setBitCount(final int count) {
        bitCount = count;

        if (parameters != null) {
            parameters.addAttribute("BitCount", Integer.toString(count));
        }
    }

    /**
     * Creates the reaction fingerprint generator.
     */
    protected void initGenerator() throws MDParametersException {
        generator = new RFGenerator();
    }

    /**
     * Initializes the descriptor.
     */
    protected void init() {
        // Runs first in every constructor, so md exists before any XML is read or any length is
        // set.
        md = new ReactionFingerprint();
    }

    @Override
    protected void initParameters() {
        super.initParameters();

        // The length is counted in 32-bit ints; the default 2048 gives an internalSize of 64 and a
        // data buffer of 64 * 4 + 1 = 257 bytes.
        internalSize = length / 32;
        data = new byte[(internalSize * 4 + 1)];
    }

    /**
     * Generates the fingerprint and records whether the reaction mapping was incomplete.
     */
    protected String[] generate(Molecule m, MolecularDescriptor md)
            throws MDGeneratorException {
        String[] propertyNames = generator.generate(m, md);
        // The flag is copied after every call, so it always describes the most recently generated
        // reaction only.
        reactionMappingIncomplete = generator.isReactionMappingIncomplete();
        return propertyNames;
    }

    boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    /**
     * @return the maximum bond count between atoms
     */
    public int getBondCount() {
        return bondCount;
    }

    /**
     * @return the number of bits set for each encoded element
     */
    public int getBitCount() {
        return bitCount;
    }

    @Override
    protected int getNumberOfWeights(final int parametrizedMetricIndex)
            throws IllegalArgumentException {
        // The result depends on currentMetricIndex; the parametrizedMetricIndex argument is not
        // read.
        int dissimilarityMetricIndex = (metricIndexes
                .get(currentMetricIndex)).intValue();

        switch (dissimilarityMetricIndex) {
        // Indexes 0 to 4 line up with the five metrics in the default document, and none of them
        // takes weights.
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            return 0;
        default:
            throw new IllegalArgumentException("Invalid metric index "
                    + dissimilarityMetricIndex);
        }
    }

    /**
     * Returns the default XML document thats needed to be read in.
     *
     * @return the default document as a String
     */
    @Override
    public String getDefaultDocumentFrame() {
        // Built from the same constants as the field defaults, so this frame and a no-argument
        // instance agree on length, bond count and bit count.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"
                + "<ReactionFingerprintConfiguration Version =\"0.1\"\n"
                +  "schemaLocation=\"rfp.xsd\">\n"
                +  "<Parameters Length=\"" + DEFAULT_LENGTH
                + "\" BondCount=\"" + DEFAULT_BOND_COUNT + "\" BitCount=\""
                + DEFAULT_BITS_SET + "\"/>\n"
                +  "<ScreeningConfiguration>\n" 
                +  "   <ParametrizedMetrics>\n"
                + "        <ParametrizedMetric Name=\"ReactantTanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"ReactantTanimoto\" Threshold=\"0.2\"/>\n"
                + "        <ParametrizedMetric Name=\"ProductTanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"ProductTanimoto\" Threshold=\"0.2\"/>\n"
                + "        <ParametrizedMetric Name=\"CoarseReactionTanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"CoarseReactionTanimoto\" Threshold=\"0.2\"/>\n"
                + "        <ParametrizedMetric Name=\"MediumReactionTanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"MediumReactionTanimoto\" Threshold=\"0.2\"/>\n"
                + "        <ParametrizedMetric Name=\"StrictReactionTanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"StrictReactionTanimoto\" Threshold=\"0.2\"/>\n"
                + "   </ParametrizedMetrics>\n"
                + "</ScreeningConfiguration>\n"
                + "</ReactionFingerprintConfiguration>\n";
    }

    /**
     * Processes the XML document read in.
     *
     * @param all
     *            read from a string or a file.
     * @throws MDParametersException
     *             if the document has incorrect format.
     */
    @Override
    protected void processDocument(final boolean all)
            throws MDParametersException {
        checkDocumentVersion("ReactionFingerprintConfiguration",
                VersionInfo.getVersion());

        // The Parameters element is captured before super.processDocument, which reaches
        // readValues, where it is used when all is true.
        if (all) {
            parameters = (Element) document
                    .selectSingleNode("/ReactionFingerprintConfiguration/Parameters");
        }

        super.processDocument(all);
    }

    /**
     * Reads the values got from the XML document.
     *
     * @param all
     *            true if all values are to be set, false only if the
     *            metric parameters are to be set.
     * @throws MDParametersException
     *             if non-integer value given for Length, BondCount, BitCount.
     */
    @Override
    protected void readValues(final boolean all) throws MDParametersException {
        String p;

        if (all) {
            p = parameters.attributeValue("Length");
            // Goes through setLength, so a length from the file is still checked against the
            // multiple-of-128 rule and the buffers are resized; a missing attribute falls back to
            // 2048.
            setLength(p != null ? Integer.parseInt(p) : DEFAULT_LENGTH);

            p = parameters.attributeValue("BondCount");
            if (p != null) {
                // Assigned straight to the field instead of through setBondCount, because the
                // value already comes from the parameters element and needs no write-back. A
                // non-numeric value throws NumberFormatException.
                bondCount = Integer.parseInt(p);
            }

            p = parameters.attributeValue("BitCount");
            if (p != null) {
                // Assigned straight to the field for the same reason as BondCount; a missing
                // attribute keeps the previous value.
                bitCount = Integer.parseInt(p);
            }
        }

        readMetricParameters();
    }
    
    public void setEnableStandardization(boolean useStandardization) {
        this.useStandardization = useStandardization;
    }
    
    public boolean getEnableStandardization() {
        return useStandardization;
    }
}
