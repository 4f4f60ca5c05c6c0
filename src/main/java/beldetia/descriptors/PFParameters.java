package beldetia.descriptors;

import beldetia.nfunk.jep.ParseException;
import beldetia.pharmacophore.PMap;
import beldetia.pharmacophore.PMapper;
import beldetia.pharmacophore.PSymbols;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Deque;

import org.dom4j.Element;

/**
 * Parameters of the 2D pharmacophore fingerprint: the pharmacophore features (a
 * {@code PharmacophoreDefinition} as read by {@link PMapper}), the topological distance range and
 * resolution of the feature pair histogram, and the fuzzy smoothing settings. Configuration:
 * <pre>
 * &lt;PharmacophoreFingerprintConfiguration Version="0.1"&gt;
 *   &lt;Parameters MinDist="1" MaxDist="10" Resolution="1" FuzzySmoothingFactor="0" FuzzyCutOff="3"
 *     FuzzyLowerBound="0" SymmetricalFuzzy="true" IgnoreRotatableBonds="false" ScaleFactor="0"
 *     PMAPTag=""/&gt;
 *   &lt;PharmacophoreDefinition&gt;&lt;Pharmacophores&gt;&lt;AtomSet ID=".." Symbol=".." Expression=".."/&gt;...
 *   &lt;/Pharmacophores&gt;&lt;/PharmacophoreDefinition&gt;
 *   &lt;ScreeningConfiguration&gt;...&lt;/ScreeningConfiguration&gt;
 * &lt;/PharmacophoreFingerprintConfiguration&gt;
 * </pre>
 * The fingerprint has one bin for each unordered feature pair and distance:
 * {@code nFeatures (nFeatures + 1) / 2 * nDists} bins, where
 * {@code nDists = (maxDist - minDist) / resolution + 1}. A positive smoothing factor makes the
 * fingerprint fuzzy: a pair adds Gaussian-weighted values to the neighbouring distance bins too,
 * the wider the more rotatable bonds lie on the path between the two atoms.
 */
public class PFParameters extends MDParameters {

    private static final String ROOT = "PharmacophoreFingerprintConfiguration";
    /** Rotatable bond counts above this share the last row of the fuzzy increment table. */
    private static final int MAX_ROTATABLE = 10;
    /**
     * Colours repeat once features outnumber the palette. With nine entries, feature 9 gets red
     * again.
     */
    private static final Color[] PALETTE = {
        Color.RED, Color.BLUE, Color.GREEN.darker(), Color.MAGENTA, Color.ORANGE, Color.CYAN.darker(),
        Color.PINK, Color.YELLOW.darker(), Color.GRAY};

    /** Per output length, the buffer of a compressed fingerprint (see PharmacophoreFingerprint). */
    public byte[][] compressedData;
    /** Work sums of the Tanimoto calculation: common, first and second histogram total. */
    public float[] xyz = new float[3];

    private Element parameters;
    private PMapper mapper;
    private PSymbols symbols;
    private int minDist = 1;
    private int maxDist = 10;
    private int resolution = 1;
    private float smoothingFactor = 0;
    private float cutOff = 3;
    private int lowerBound = 0;
    private boolean symmetricalFuzzy = true;
    private boolean ignoreRotatableBonds = false;
    private float scaleFactor = 0;
    private String pmapTag = null;
    private MolecularDescriptor scalingHypothesis;
    private float[][] fuzzyIncrements;
    private float[][] fuzzyExponents;

    /** The default configuration: acceptor, donor, cation and anion features, distances 1 to 10. */
    public PFParameters() {
        // The fingerprint is created before the configuration is read, so md exists by the time
        // readValues sets the lengths.
        md = new PharmacophoreFingerprint(this);
        initParameters();
    }

    /** Reads the configuration file. */
    public PFParameters(File configFile) throws MDParametersException {
        md = new PharmacophoreFingerprint(this);
        readFromXmlFile(configFile, false, true);
    }

    /** Reads the configuration string. */
    public PFParameters(String xmlConfig) throws MDParametersException {
        md = new PharmacophoreFingerprint(this);
        readFromXmlString(xmlConfig, false, true);
    }

    @Override
    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<" + ROOT + " Version=\"0.1\">\n"
            + "<Parameters MinDist=\"1\" MaxDist=\"10\" Resolution=\"1\" FuzzySmoothingFactor=\"0\"/>\n"
            + "<PharmacophoreDefinition>\n<Pharmacophores>\n"
            + "  <AtomSet ID=\"acceptor\" Symbol=\"a\" Expression=\"(atno() == 7 || atno() == 8) &amp;&amp; charge() &lt;= 0\"/>\n"
            + "  <AtomSet ID=\"donor\" Symbol=\"d\" Expression=\"(atno() == 7 || atno() == 8) &amp;&amp; hCount() &gt; 0\"/>\n"
            + "  <AtomSet ID=\"cation\" Symbol=\"p\" Expression=\"charge() &gt; 0\"/>\n"
            + "  <AtomSet ID=\"anion\" Symbol=\"n\" Expression=\"charge() &lt; 0\"/>\n"
            + "</Pharmacophores>\n</PharmacophoreDefinition>\n"
            + "<ScreeningConfiguration>\n<ParametrizedMetrics>\n"
            + "  <ParametrizedMetric Name=\"Tanimoto\" Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
            + "  <ParametrizedMetric Name=\"Euclidean\" Metric=\"Euclidean\" Threshold=\"10\"/>\n"
            + "</ParametrizedMetrics>\n</ScreeningConfiguration>\n"
            + "</" + ROOT + ">\n";
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion(ROOT, VersionInfo.getVersion());
        if (all) {
            // parameters must be set before readValues, which reads every attribute through it. A
            // configuration without a Parameters element gets an empty one, so every value falls
            // back to its default.
            parameters = document.getRootElement().element("Parameters");
            if (parameters == null) {
                parameters = document.getRootElement().addElement("Parameters");
            }
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            try {
                minDist = intValue("MinDist", 1);
                maxDist = intValue("MaxDist", 10);
                resolution = intValue("Resolution", 1);
                smoothingFactor = floatValue("FuzzySmoothingFactor", 0);
                cutOff = floatValue("FuzzyCutOff", 3);
                lowerBound = intValue("FuzzyLowerBound", 0);
                // SymmetricalFuzzy is on unless it is exactly "false" (ignoring case).
                // IgnoreRotatableBonds is on only for "true".
                symmetricalFuzzy = !"false".equalsIgnoreCase(parameters.attributeValue("SymmetricalFuzzy"));
                ignoreRotatableBonds = "true".equalsIgnoreCase(parameters.attributeValue("IgnoreRotatableBonds"));
                scaleFactor = floatValue("ScaleFactor", 0);
                String tag = parameters.attributeValue("PMAPTag");
                // An empty PMAPTag means the same as none: feature maps are computed.
                pmapTag = tag == null || tag.isEmpty() ? null : tag;
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid pharmacophore fingerprint parameter: " + e.getMessage(), e);
            }
            // Checked after parsing because only the complete set can be validated. resolution 0
            // would divide by zero in getNDists, and maxDist < minDist would give no distance
            // bins.
            if (resolution <= 0 || minDist < 0 || maxDist < minDist) {
                throw new MDParametersException("Invalid distance range " + minDist + ".." + maxDist
                    + " with resolution " + resolution + ".");
            }
            Element def = document.getRootElement().element("PharmacophoreDefinition");
            if (def == null) {
                throw new MDParametersException("No PharmacophoreDefinition in the configuration.");
            }
            try {
                mapper = new PMapper(def);
            } catch (IOException | ParseException e) {
                throw new MDParametersException("Invalid pharmacophore definition: " + e.getMessage(), e);
            }
            symbols = mapper.getSymbols();
            int nf = symbols.getSymbolCount();
            // nf (nf + 1) is always even, so dividing by 2 first is exact. Four features and
            // distances 1 to 10 at resolution 1 give 4 * 5 / 2 * 10 = 100 bins.
            length = nf * (nf + 1) / 2 * getNDists();
            internalSize = length;
            // Four bytes per bin plus one.
            data = new byte[length * 4 + 1];
            compressedData = new byte[data.length + 1][];
            // The fuzzy tables depend on the distances and smoothing just read, so they are
            // dropped and rebuilt on next use.
            fuzzyIncrements = null;
            fuzzyExponents = null;
        }
        readMetricParameters();
    }

    private int intValue(String name, int def) {
        String v = parameters.attributeValue(name);
        // A missing attribute gives the default. A present but non-numeric one throws
        // NumberFormatException, which readValues reports.
        return v == null ? def : Integer.parseInt(v.trim());
    }

    private float floatValue(String name, float def) {
        String v = parameters.attributeValue(name);
        return v == null ? def : Float.parseFloat(v.trim());
    }

    /**
     * Keeps the XML in step with the field, so a written configuration carries the setting. Every
     * setter also drops the fuzzy tables, because they are built from these values.
     */
    private void set(String name, Object value) {
        if (parameters != null) {
            parameters.addAttribute(name, String.valueOf(value));
        }
        fuzzyIncrements = null;
        fuzzyExponents = null;
    }

    /**
     * Computes the fingerprint of the molecule into {@code pf}: every pair of feature atoms adds
     * to the bin of its two features and topological distance.
     *
     * @throws MDGeneratorException if the pharmacophore map cannot be made
     */
    public String[] generate(Molecule m, PharmacophoreFingerprint pf) throws MDGeneratorException {
        // Fails before the fingerprint is cleared, so a molecule without its PMAP property leaves
        // pf untouched.
        BitSet[] features = featureMap(m);
        pf.clear();
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        // Rotatable bonds are needed only for the smoothing width, so they are found only for a
        // fuzzy fingerprint that does not ignore them.
        boolean[] rotatable = isFuzzyFingerprint() && !ignoreRotatableBonds ? rotatableBonds(m, ctab) : null;
        for (int a = 0; a < n; a++) {
            // Distances are searched only from feature atoms, since only pairs of them are
            // counted.
            if (!hasFeature(features, a)) {
                continue;
            }
            // Fresh arrays for each start atom: paths leaves rot at the start atom as it finds it,
            // so it has to be 0 there.
            int[] dist = new int[n];
            int[] rot = new int[n];
            paths(a, ctab, btab, rotatable, dist, rot);
            // b > a counts every unordered atom pair once. An atom with several features adds once
            // for each feature combination.
            for (int b = a + 1; b < n; b++) {
                // Atoms in another fragment are unreachable (-1) and add nothing.
                if (dist[b] < 0 || !hasFeature(features, b)) {
                    continue;
                }
                for (int fa = 0; fa < features.length; fa++) {
                    if (features[fa] == null || !features[fa].get(a)) {
                        continue;
                    }
                    for (int fb = 0; fb < features.length; fb++) {
                        if (features[fb] == null || !features[fb].get(b)) {
                            continue;
                        }
                        // Pairs closer than the fuzzy lower bound go into their exact bin without
                        // smoothing.
                        if (isFuzzyFingerprint() && dist[b] >= lowerBound) {
                            pf.inc(fa, fb, dist[b], rot[b]);
                        } else {
                            pf.inc(fa, fb, dist[b]);
                        }
                    }
                }
            }
        }
        return new String[0];
    }

    /** Feature atom sets in symbol order: from the PMAP property if one is used, else computed. */
    private BitSet[] featureMap(Molecule m) throws MDGeneratorException {
        int nf = symbols.getSymbolCount();
        BitSet[] f = new BitSet[nf];
        if (pmapTag != null) {
            String pmap = m.getProperty(pmapTag);
            if (pmap == null) {
                throw new MDGeneratorException("The molecule has no " + pmapTag + " property.");
            }
            // One whitespace-separated token per atom: "-" for no feature, otherwise symbols
            // separated by commas. Tokens past the atom count are ignored, and atoms without a
            // token get no feature.
            String[] tokens = pmap.trim().split("\\s+");
            for (int a = 0; a < tokens.length && a < m.getAtomCount(); a++) {
                if (tokens[a].equals("-")) {
                    continue;
                }
                for (String s : tokens[a].split(",")) {
                    // An unknown symbol in the property throws IllegalArgumentException from here.
                    int i = getSymbolIndex(s);
                    if (f[i] == null) {
                        f[i] = new BitSet();
                    }
                    f[i].set(a);
                }
            }
            return f;
        }
        try {
            String map = mapper.createFeatureMap(m).toString(symbols);
            // An empty map would split into one empty token, so it is handled as no tokens.
            String[] tokens = map.isEmpty() ? new String[0] : map.split(" ");
            for (int a = 0; a < tokens.length; a++) {
                if (!tokens[a].equals("-")) {
                    for (String s : tokens[a].split(",")) {
                        int i = symbols.getIndex(s);
                        if (f[i] == null) {
                            f[i] = new BitSet();
                        }
                        f[i].set(a);
                    }
                }
            }
            return f;
        } catch (SearchException | ParseException e) {
            throw new MDGeneratorException("Cannot map the pharmacophore features: " + e.getMessage());
        }
    }

    private static boolean hasFeature(BitSet[] features, int a) {
        for (BitSet s : features) {
            if (s != null && s.get(a)) {
                return true;
            }
        }
        return false;
    }

    /** Rotatable bonds: acyclic single bonds between two atoms that both have other neighbours. */
    private static boolean[] rotatableBonds(Molecule m, int[][] ctab) {
        boolean[] r = new boolean[m.getBondCount()];
        for (int i = 0; i < r.length; i++) {
            MolBond b = m.getBond(i);
            int a1 = m.indexOf(b.getAtom1());
            int a2 = m.indexOf(b.getAtom2());
            // ctab length above 1 means each end atom has a neighbour besides the other end, so
            // bonds to terminal atoms never count as rotatable.
            r[i] = b.getType() == 1 && !m.isRingBond(i) && ctab[a1].length > 1 && ctab[a2].length > 1;
        }
        return r;
    }

    /** Breadth-first topological distances from atom a (-1 if unreachable) and rotatable bonds on the way. */
    private static void paths(int a, int[][] ctab, int[][] btab, boolean[] rotatable, int[] dist, int[] rot) {
        Arrays.fill(dist, -1);
        dist[a] = 0;
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(a);
        while (!queue.isEmpty()) {
            // Breadth-first order sets each atom first at its shortest distance. rot then counts
            // the rotatable bonds on the first shortest path found, which is one of possibly
            // several.
            int i = queue.poll();
            for (int k = 0; k < ctab[i].length; k++) {
                int j = ctab[i][k];
                if (dist[j] < 0) {
                    dist[j] = dist[i] + 1;
                    // btab[i][k] is the index of the bond to ctab[i][k], so both tables have to
                    // come from the same molecule.
                    rot[j] = rot[i] + (rotatable != null && rotatable[btab[i][k]] ? 1 : 0);
                    queue.add(j);
                }
            }
        }
    }

    /** For each atom, 1 + the index of its first feature, or 0 for an atom without a feature. */
    public int[] getAtomSetIndexes(Molecule m, PharmacophoreFingerprint pf) {
        int[] r = new int[m.getAtomCount()];
        try {
            BitSet[] f = featureMap(m);
            for (int a = 0; a < r.length; a++) {
                for (int i = 0; i < f.length; i++) {
                    if (f[i] != null && f[i].get(a)) {
                        // Only the first matching feature counts, so an atom with several features
                        // gets the lowest index.
                        r[a] = i + 1;
                        break;
                    }
                }
            }
        } catch (MDGeneratorException e) {
            // The checked exception is rethrown unchecked, because this method declares none.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return r;
    }

    /** One colour for each feature, in symbol order. */
    public Color[] getAtomSetColors() {
        Color[] c = new Color[getNumberOfFeatures()];
        for (int i = 0; i < c.length; i++) {
            c[i] = PALETTE[i % PALETTE.length];
        }
        return c;
    }

    /** The feature IDs of the pharmacophore definition, in symbol order. */
    public String[] getAtomSetNames() {
        String[] n = new String[getNumberOfFeatures()];
        for (int i = 0; i < n.length; i++) {
            n[i] = mapper.getID(symbols.getSymbol(i));
        }
        return n;
    }

    /**
     * Gaussian increments of the fuzzy fingerprint, by rotatable bond count and distance offset:
     * {@code exp(-d^2 / (2 sigma^2))} with {@code sigma = smoothingFactor * sqrt(1 + rotatable)},
     * 0 beyond {@code cutOff * sigma}.
     */
    public float[][] getGaussianFuzzyIncrements() {
        if (fuzzyIncrements == null) {
            int nd = getNDists();
            // Built lazily and cached until a setter or readValues changes the settings.
            float[][] t = new float[MAX_ROTATABLE + 1][nd];
            for (int r = 0; r <= MAX_ROTATABLE; r++) {
                double sigma = smoothingFactor * Math.sqrt(1 + r);
                for (int d = 0; d < nd; d++) {
                    // d is an offset in bins, and x the distance it spans. With smoothing factor 1
                    // and 3 rotatable bonds, sigma = 2, so with cut-off 3 every offset beyond a
                    // distance of 6 gets 0.
                    double x = d * resolution;
                    // Offset 0 is always 1, so a pair keeps its full weight in its own bin even
                    // when sigma is 0.
                    t[r][d] = d == 0 ? 1f : sigma <= 0 || x > cutOff * sigma ? 0f
                        : (float) Math.exp(-x * x / (2 * sigma * sigma));
                }
            }
            fuzzyIncrements = t;
        }
        return fuzzyIncrements;
    }

    /**
     * Overlap factors of two distances for the FBPA metric, indexed by the distances themselves:
     * {@code exp(-(d1 - d2)^2 / (2 s^2))} with s the smoothing factor (1 if distances must be
     * equal when it is 0).
     */
    public float[][] getFuzzyExponents() {
        if (fuzzyExponents == null) {
            // Indexed by distances from 0 to maxDist, not by bin, so the table does not depend on
            // minDist or resolution.
            float[][] t = new float[maxDist + 1][maxDist + 1];
            for (int i = 0; i <= maxDist; i++) {
                for (int j = 0; j <= maxDist; j++) {
                    double d = i - j;
                    t[i][j] = smoothingFactor <= 0 ? (i == j ? 1f : 0f)
                        : (float) Math.exp(-d * d / (2 * smoothingFactor * smoothingFactor));
                }
            }
            fuzzyExponents = t;
        }
        return fuzzyExponents;
    }

    @Override
    public void setScalingHypothesis(MolecularDescriptor hypothesis) {
        super.setScalingHypothesis(hypothesis);
        scalingHypothesis = hypothesis.clone();
    }

    /** The hypothesis the scaled Tanimoto weighs the bins by, null if none was set. */
    public MolecularDescriptor getScalingHypothesis() {
        return scalingHypothesis;
    }

    /** True if a scaling hypothesis is set and the scale factor is not 0. */
    public boolean isScaled() {
        // A set hypothesis with a zero scale factor gives the unscaled Tanimoto.
        return scalingHypothesis != null && scaleFactor != 0;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isFuzzyFingerprint() {
        return smoothingFactor > 0;
    }

    public boolean isSymmetricalFuzzy() {
        return symmetricalFuzzy;
    }

    public int getMinDist() {
        return minDist;
    }

    public int getMaxDist() {
        return maxDist;
    }

    public int getResolution() {
        return resolution;
    }

    /** The number of distance bins of a feature pair. */
    public int getNDists() {
        // Integer division drops any part of the range that does not fill a whole bin. Distances 1
        // to 10 at resolution 3 give 9 / 3 + 1 = 4 bins.
        return (maxDist - minDist) / resolution + 1;
    }

    public int getNumberOfFeatures() {
        return symbols.getSymbolCount();
    }

    public String getSymbol(int feature) {
        return symbols.getSymbol(feature);
    }

    /** The index of a feature symbol; throws IllegalArgumentException for an unknown one. */
    public int getSymbolIndex(String symbol) {
        return symbols.getIndex(symbol);
    }

    public void setFuzzySmoothingFactor(float factor) {
        smoothingFactor = factor;
        set("FuzzySmoothingFactor", factor);
    }

    /** Sets how many sigmas wide the smoothing reaches. */
    public void setFuzzyCutOff(float cutOff) {
        this.cutOff = cutOff;
        set("FuzzyCutOff", cutOff);
    }

    /** Sets the distance below which pairs are not smoothed. */
    public void setFuzzyLowerBound(int bound) {
        lowerBound = bound;
        set("FuzzyLowerBound", bound);
    }

    /** Sets whether smoothing spreads to shorter distances too, not only to longer ones. */
    public void setSymmetricalFuzzy(boolean symmetrical) {
        symmetricalFuzzy = symmetrical;
        set("SymmetricalFuzzy", symmetrical);
    }

    /** Sets whether rotatable bonds are left out of the smoothing width. */
    public void setIgnoreRotatableBonds(boolean ignore) {
        ignoreRotatableBonds = ignore;
        set("IgnoreRotatableBonds", ignore);
    }

    /**
     * Sets the molecule property that holds ready pharmacophore maps (as written by pmapper);
     * null or empty to compute the maps.
     */
    public void setUsePMAP(String tag) {
        // Null is written as an empty attribute, which reading back treats the same as no tag.
        pmapTag = tag == null || tag.isEmpty() ? null : tag;
        set("PMAPTag", tag == null ? "" : tag);
    }
}
