package beldetia.descriptors;

import com.beldetia.version.VersionInfo;

import java.io.File;

import org.dom4j.Element;

/**
 * Chemical fingerprint parameters: the fingerprint length in bits (a multiple of 32), the
 * longest path coded (in bonds) and the number of bits set for each coded path. Read from a
 * {@code ChemicalFingerprintConfiguration} document:
 * {@code <Parameters Length="1024" BondCount="7" BitCount="3"/>} followed by the screening
 * configuration.
 */
public class CFParameters extends MDParameters {

    public static final int DEFAULT_LENGTH = 1024;
    public static final int DEFAULT_BOND_COUNT = 7;
    public static final int DEFAULT_BITS_SET = 3;

    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BITS_SET;
    /**
     * The Parameters element of the loaded document. It is null until a full read, and the setters
     * write their values into it only when it is set.
     */
    private Element parameters = null;

    /** Default parameters (1024 bits, paths up to 7 bonds, 3 bits a path). */
    public CFParameters() {
        init();
        // No document exists yet, so parameters is null and setLength only sizes the fields.
        setLength(DEFAULT_LENGTH);
        initParameters();
    }

    /**
     * Reads the parameters from a configuration file.
     *
     * @throws MDParametersException if the file cannot be read or is not a chemical fingerprint
     *         configuration
     */
    public CFParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    /** Reads the parameters from a configuration string. */
    public CFParameters(String xmlConfig) throws MDParametersException {
        init();
        readFromXmlString(xmlConfig, false, true);
        initParameters();
    }

    private void init() {
        md = new ChemicalFingerprint();
    }

    /**
     * Sets the fingerprint length in bits, a positive multiple of 32.
     */
    @Override
    public void setLength(int length) throws MDParametersException {
        if (length <= 0 || length % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be a positive multiple of 32.");
        }
        super.setLength(length);
        // Example: 1024 bits give internalSize 32 ints and a 128-byte data buffer. 0 or 1000 are
        // rejected above.
        internalSize = length / 32;
        data = new byte[internalSize * 4];
        if (parameters != null) {
            // dom4j addAttribute replaces an existing attribute, so the document keeps the current
            // length.
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }

    /** Sets the longest path coded, in bonds. */
    public void setBondCount(int count) {
        bondCount = count;
        if (parameters != null) {
            parameters.addAttribute("BondCount", Integer.toString(count));
        }
    }

    /** Sets the number of bits set for each coded path. */
    public void setBitCount(int count) {
        bitCount = count;
        if (parameters != null) {
            parameters.addAttribute("BitCount", Integer.toString(count));
        }
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitCount() {
        return bitCount;
    }

    /** Tanimoto and Euclidean take no weights. */
    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex) {
        return 0;
    }

    @Override
    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ChemicalFingerprintConfiguration Version=\"0.1\">\n"
                + "<Parameters Length=\"" + DEFAULT_LENGTH + "\" BondCount=\"" + DEFAULT_BOND_COUNT
                + "\" BitCount=\"" + DEFAULT_BITS_SET + "\"/>\n"
                + "<ScreeningConfiguration>\n"
                + "  <ParametrizedMetrics>\n"
                + "    <ParametrizedMetric Name=\"Tanimoto\" Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
                + "    <ParametrizedMetric Name=\"Euclidean\" Metric=\"Euclidean\" Threshold=\"10\"/>\n"
                + "  </ParametrizedMetrics>\n"
                + "</ScreeningConfiguration>\n"
                + "</ChemicalFingerprintConfiguration>\n";
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ChemicalFingerprintConfiguration", VersionInfo.getVersion());
        if (all) {
            // Selected only on a full read. Otherwise the element from an earlier read stays in
            // use.
            parameters = (Element) document.selectSingleNode("/ChemicalFingerprintConfiguration/Parameters");
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        if (all && parameters != null) {
            try {
                String p = parameters.attributeValue("Length");
                setLength(p != null ? Integer.parseInt(p.trim()) : DEFAULT_LENGTH);
                p = parameters.attributeValue("BondCount");
                // Assigned to the fields directly, since the setters would only write the same
                // values back into the element. A missing attribute keeps the current value.
                if (p != null) {
                    bondCount = Integer.parseInt(p.trim());
                }
                p = parameters.attributeValue("BitCount");
                if (p != null) {
                    bitCount = Integer.parseInt(p.trim());
                }
            } catch (NumberFormatException e) {
                // A non-numeric value is reported as MDParametersException, the type setLength
                // throws for a bad length.
                throw new MDParametersException("Invalid chemical fingerprint parameter: " + e.getMessage(), e);
            }
        } else if (all) {
            // With no Parameters element, the length is reset to 1024 and the buffers are
            // re-sized.
            setLength(DEFAULT_LENGTH);
        }
        // Metric parameters are read on every call, full or not.
        readMetricParameters();
    }
}
