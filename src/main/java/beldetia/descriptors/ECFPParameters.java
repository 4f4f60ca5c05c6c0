package beldetia.descriptors;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.AtomContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * ECFP parameters, read from an {@code ECFPConfiguration}: {@code <Parameters Length="1024"
 * Diameter="4" Counts="no"/>}, an optional {@code StandardizerConfiguration} applied to the
 * molecule first, and the {@code IdentifierConfiguration} listing the atom properties hashed
 * into the initial atom identifiers. A {@code Property} with {@code Value="1"} and no text is one
 * of the standard properties (AtomicNumber, ConnectionCount, HeavyNeighborCount, HCount,
 * Valence, FormalCharge, Mass, MassNumber, HasAromaticBond, IsTerminalAtom, IsRingAtom,
 * IsStereoAtom); one with text is a Chemical Terms expression evaluated for the atom.
 */
public class ECFPParameters extends MDParameters {

    /** The standard atom property names, in the order of their codes in {@link ECFPGenerator}. */
    private static final String[] STANDARD_PROPERTIES = {
        "AtomicNumber", "ConnectionCount", "HeavyNeighborCount", "HCount", "Valence", "FormalCharge",
        "Mass", "MassNumber", "HasAromaticBond", "IsTerminalAtom", "IsRingAtom", "IsStereoAtom"};

    /** Codes of the standard atom properties used. */
    public List<Integer> stdProperties = new ArrayList<>();
    /** Compiled expressions of the custom atom properties used. */
    public List<ChemJEP> customProperties = new ArrayList<>();

    /**
     * Unlike in CFParameters, this is never null after a full read, because processDocument adds
     * it when missing.
     */
    private Element parameters;
    private int diameter = 4;
    private boolean keepCounts = false;
    private Standardizer standardizer;
    /**
     * One generator serves every generate call on this object.
     */
    private final ECFPGenerator ecfpGenerator = new ECFPGenerator();

    /** The default ECFP_4 configuration with 1024 bits. */
    public ECFPParameters() {
        md = new ECFP(this);
        initParameters();
    }

    /** Reads the configuration string. */
    public ECFPParameters(String xmlConfig) throws MDParametersException {
        md = new ECFP(this);
        readFromXmlString(xmlConfig, false, true);
    }

    @Override
    public String getDefaultDocumentFrame() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<ECFPConfiguration Version=\"0.1\">\n")
            .append("<Parameters Length=\"1024\" Diameter=\"4\" Counts=\"no\"/>\n")
            .append("<IdentifierConfiguration>\n");
        // The default identifiers use five of the twelve standard properties.
        for (String p : new String[] {"AtomicNumber", "HeavyNeighborCount", "HCount", "FormalCharge", "IsRingAtom"}) {
            sb.append("  <Property Name=\"").append(p).append("\" Value=\"1\"/>\n");
        }
        return sb.append("</IdentifierConfiguration>\n")
            .append("<ScreeningConfiguration><ParametrizedMetrics>\n")
            .append("  <ParametrizedMetric Name=\"Tanimoto\" Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n")
            .append("  <ParametrizedMetric Name=\"Euclidean\" Metric=\"Euclidean\" Threshold=\"10\"/>\n")
            .append("</ParametrizedMetrics></ScreeningConfiguration>\n")
            .append("</ECFPConfiguration>\n").toString();
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ECFPConfiguration", VersionInfo.getVersion());
        if (all) {
            parameters = document.getRootElement().element("Parameters");
            if (parameters == null) {
                // readValues reads this element without a null check. Adding a missing element
                // keeps that safe, and the setters can then write into it.
                parameters = document.getRootElement().addElement("Parameters");
            }
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String v = parameters.attributeValue("Length");
            String d = parameters.attributeValue("Diameter");
            try {
                // Length is set before the diameter, so a bad Length leaves the diameter
                // unchanged.
                setLength(v == null ? 1024 : Integer.parseInt(v.trim()));
                diameter = d == null ? 4 : Integer.parseInt(d.trim());
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid ECFP parameter: " + e.getMessage(), e);
            }
            String c = parameters.attributeValue("Counts");
            // Only "yes" or "true", in any case, turn counts on. An absent or other value gives
            // false.
            keepCounts = "yes".equalsIgnoreCase(c) || "true".equalsIgnoreCase(c);
            // Standardizer and identifier properties are re-read only on a full read.
            readStandardizer();
            readProperties();
        }
        readMetricParameters();
    }

    private void readStandardizer() throws MDParametersException {
        Element st = document.getRootElement().element("StandardizerConfiguration");
        // Reset first so a re-read without the element drops the earlier standardizer.
        standardizer = null;
        // Built only when the configuration has child elements and its Actions element has
        // children. Otherwise standardize only copies the molecule.
        if (st != null && !st.elements().isEmpty() && !st.element("Actions").elements().isEmpty()) {
            try {
                standardizer = new Standardizer(st);
            } catch (StandardizerException e) {
                throw new MDParametersException("Invalid standardizer configuration: " + e.getMessage(), e);
            }
        }
    }

    private void readProperties() throws MDParametersException {
        // Cleared so a re-read replaces the properties instead of appending to them.
        stdProperties.clear();
        customProperties.clear();
        Element ic = document.getRootElement().element("IdentifierConfiguration");
        if (ic == null) {
            throw new MDParametersException("No IdentifierConfiguration in the ECFP configuration.");
        }
        // Created only when the first custom property appears, then shared by the rest.
        Evaluator evaluator = null;
        for (Object o : ic.elements("Property")) {
            Element p = (Element) o;
            // An absent Value counts as "1". Any other value, such as "0", skips the property.
            if (!"1".equals(p.attributeValue("Value", "1").trim())) {
                continue;
            }
            String expression = p.getTextTrim();
            // Text takes precedence, so a property with text is compiled as an expression even
            // when its Name is a standard one.
            if (!expression.isEmpty()) {
                try {
                    if (evaluator == null) {
                        evaluator = new Evaluator();
                    }
                    customProperties.add(evaluator.compile(expression, AtomContext.class));
                } catch (ParseException e) {
                    throw new MDParametersException("Invalid atom property " + p.attributeValue("Name") + ": "
                        + e.getMessage(), e);
                }
                continue;
            }
            // The code is the index in STANDARD_PROPERTIES, e.g. HCount gives 3. The match is
            // case-sensitive, and a missing Name gives -1.
            int code = java.util.Arrays.asList(STANDARD_PROPERTIES).indexOf(p.attributeValue("Name"));
            if (code < 0) {
                throw new MDParametersException("Unknown atom property " + p.attributeValue("Name") + ".");
            }
            // A property listed twice adds its code twice.
            stdProperties.add(code);
        }
    }

    /** Sets the fingerprint length in bits, a positive multiple of 32. */
    @Override
    public void setLength(int length) throws MDParametersException {
        if (length <= 0 || length % 32 != 0) {
            throw new MDParametersException("ECFP length should be a positive multiple of 32.");
        }
        super.setLength(length);
        internalSize = length / 32;
        // Example: 1024 bits give 32 ints and a 128-byte buffer.
        data = new byte[internalSize * 4];
        if (parameters != null) {
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }

    /** The largest diameter (in bonds) of the atom neighbourhoods coded. */
    public int getDiameter() {
        return diameter;
    }

    public void setDiameter(int diameter) {
        this.diameter = diameter;
        if (parameters != null) {
            parameters.addAttribute("Diameter", Integer.toString(diameter));
        }
    }

    /** Whether identifiers occurring more than once are kept (counts) rather than merged. */
    public boolean getKeepCounts() {
        return keepCounts;
    }

    /** The number of bit positions the identifiers are folded into: the length. */
    public int getModulo() {
        // The length in bits, e.g. 1024 with the default configuration.
        return length;
    }

    /**
     * A copy of the molecule prepared for fingerprinting: standardized by the configured
     * standardizer, if any.
     */
    @Override
    public Molecule standardize(Molecule m) {
        // Always a clone, even without a standardizer, so the caller's molecule is never changed.
        Molecule c = m.clone();
        if (standardizer != null) {
            try {
                standardizer.standardize(c);
            } catch (SearchException e) {
                // The checked SearchException is rethrown unchecked, since standardize declares no
                // exception.
                throw new IllegalArgumentException("Cannot standardize the molecule: " + e.getMessage(), e);
            }
        }
        return c;
    }

    /** Generates the fingerprint of the molecule into {@code ecfp}. */
    public String[] generate(Molecule m, ECFP ecfp) throws MDGeneratorException {
        return ecfpGenerator.generate(m, ecfp);
    }
}
