package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.util.BinaryDataUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Reaction fingerprint: a binary fingerprint of {@link RFParameters#getLength()} bits whose first
 * half is the chemical hashed fingerprint of the reactant side and whose second half that of the
 * product side, each folded to half length (see {@link RFGenerator}). Its metrics compare the
 * sides by Tanimoto dissimilarity: reactants only, products only, both sides merged (coarse),
 * both sides kept apart (medium), and the changed bits, those of one side only (strict).
 */
public class ReactionFingerprint extends MolecularDescriptor {

    /**
     * The order must match the cases in getDissimilarity(ReactionFingerprint, int), index 0 to 4.
     * THRESHOLDS is kept in the same order.
     */
    private static final String[] METRICS = {
        "ReactantTanimoto", "ProductTanimoto", "CoarseReactionTanimoto", "MediumReactionTanimoto",
        "StrictReactionTanimoto"};
    private static final float[] THRESHOLDS = {0.2f, 0.2f, 0.2f, 0.2f, 0.2f};
    /**
     * The aliases are stored lowercased.
     */
    private static final List<String> ALIAS_NAMES = DescriptorFactory.toLowerCase(
        new java.util.ArrayList<>(Arrays.asList("ReactionFingerprint", "RF")));

    /**
     * Empty until generated, read or set.
     */
    private int[] fp = new int[0];

    /** A fingerprint whose default parameters are made when first needed. */
    public ReactionFingerprint() {
    }

    public ReactionFingerprint(RFParameters parameters) {
        super(parameters);
    }

    private ReactionFingerprint(ReactionFingerprint other) {
        super(other);
        // The bits are copied, so a clone and its source never share the array.
        fp = other.fp.clone();
    }

    @Override
    public ReactionFingerprint clone() {
        return new ReactionFingerprint(this);
    }

    @Override
    public String getName() {
        return "Reaction fingerprint";
    }

    @Override
    public String getShortName() {
        return "RF";
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.RFParameters";
    }

    @Override
    public void setParameters(String parameters) throws MDParametersException {
        params = new RFParameters(parameters);
    }

    public void setParameters(RFParameters parameters) {
        params = parameters;
    }

    /** The parameters; default ones are made on first use. */
    @Override
    public RFParameters getParameters() {
        if (params == null) {
            params = new RFParameters();
        }
        return (RFParameters) params;
    }

    @Override
    public int getDefaultMetricIndex() {
        return getParameters().getCurrentMetricIndex();
    }

    /** Generates the fingerprint of a reaction. */
    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        return getParameters().generate(m, this);
    }

    /** True if the last generated reaction had reactant or product atoms without atom maps. */
    public boolean isReactionMappingIncomplete() {
        // Reads the flag from the parameters, which did the last generate(Molecule) call for this
        // descriptor.
        return getParameters().isReactionMappingIncomplete();
    }

    void setFingerprint(int[] bits) {
        // The array is kept without copying, so the caller must not change it afterwards.
        fp = bits;
    }

    int[] getFingerprint() {
        return fp;
    }

    /**
     * The chemical hashed fingerprint that a reaction fingerprint of {@code length} ints
     * contains: the union of its two sides, repeated to full length, so that it contains every bit
     * of the full-length fingerprint of any reactant or product.
     */
    public static int[] getChemicalHashedFingerprint(int[] rfp, int length) {
        // For every i with the same i % half, the result holds the same int: the OR of both sides.
        // Because RFGenerator folds int k of every component into int k % half, each component bit
        // is present. With length 32, r[5] and r[21] both equal rfp[5] | rfp[21]. When length is
        // 1, half is 0 and r[0] = rfp[0]. rfp needs at least length ints.
        int half = length / 2;
        int[] r = new int[length];
        for (int i = 0; i < length; i++) {
            int k = half == 0 ? 0 : i % half;
            r[i] = rfp[k] | rfp[half + k];
        }
        return r;
    }

    @Override
    public byte[] toData() {
        return BinaryDataUtil.getFingerprintInBytes(fp);
    }

    @Override
    public void fromData(byte[] data) {
        fp = BinaryDataUtil.getBytesInInts(data);
    }

    /** The fingerprint as a string of 0/1 characters, bit 0 of int 0 first. */
    @Override
    public String toString() {
        return bitString(fp);
    }

    @Override
    public String toBinaryString() {
        return toString();
    }

    /** The fingerprint's ints as decimal numbers separated by spaces. */
    @Override
    public String toDecimalString() {
        return decimalString(fp);
    }

    /** Reads the 0/1 form of {@link #toString()}. */
    @Override
    public void fromString(String descr) throws ParseException {
        String s = descr.trim();
        // Rounds up: 33 characters give 2 ints. Bit i goes to int i / 32 at position i % 32, the
        // same order as bitString. Only the ends are trimmed, so an inner space throws.
        int[] r = new int[(s.length() + 31) / 32];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '1') {
                r[i / 32] |= 1 << (i % 32);
            } else if (c != '0') {
                throw new ParseException("Invalid fingerprint character '" + c + "'", i);
            }
        }
        fp = r;
    }

    /** The bits as 0/1 values. */
    @Override
    public float[] toFloatArray() {
        return bitValues(fp);
    }

    @Override
    public void fromFloatArray(float[] descr) {
        fp = bitsOf(descr);
    }

    @Override
    public String[] getDissimilarityMetrics() {
        // Returns copies, so callers cannot change the shared static arrays.
        return METRICS.clone();
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return THRESHOLDS.clone();
    }

    /** Number of parameters of each metric: none. */
    public int[] getDissimilarityMetricsParamNum() {
        // One zero per metric.
        return new int[METRICS.length];
    }

    public String[] getDissimilarityMetricsParamNames() {
        return new String[0];
    }

    public String[] getDissimilarityMetricsParamRanges() {
        return new String[0];
    }

    public String[] getDissimilarityMetricsParamDefault() {
        return new String[0];
    }

    public String[] getDissimilarityMetricsParamHelp() {
        return new String[0];
    }

    /** Dissimilarity by the current parametrized metric. */
    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, getParameters().getInternalMetricIndex());
    }

    /** Dissimilarity by the metric of the given index in {@link #getDissimilarityMetrics()}. */
    @Override
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        return getDissimilarity((ReactionFingerprint) other, metricIndex);
    }

    public float getDissimilarity(ReactionFingerprint other, int metricIndex) {
        int[] a = fp;
        int[] b = other.fp;
        // Only the shorter fingerprint's length is used. Ints 0 to half - 1 are taken as reactants
        // and the next half ints as products.
        int half = Math.min(a.length, b.length) / 2;
        int both = 0;
        int either = 0;
        for (int i = 0; i < half; i++) {
            int ra = a[i], pa = a[half + i], rb = b[i], pb = b[half + i];
            int x, y;
            switch (metricIndex) {
                case 0:
                    both += Integer.bitCount(ra & rb);
                    either += Integer.bitCount(ra | rb);
                    break;
                case 1:
                    both += Integer.bitCount(pa & pb);
                    either += Integer.bitCount(pa | pb);
                    break;
                case 2:
                    x = ra | pa;
                    y = rb | pb;
                    both += Integer.bitCount(x & y);
                    either += Integer.bitCount(x | y);
                    break;
                case 3:
                    both += Integer.bitCount(ra & rb) + Integer.bitCount(pa & pb);
                    either += Integer.bitCount(ra | rb) + Integer.bitCount(pa | pb);
                    break;
                case 4:
                    // XOR keeps the bits set on one side only, i.e. the bits the reaction changes.
                    x = ra ^ pa;
                    y = rb ^ pb;
                    // Reactant, product and changed bits are pooled into a single Tanimoto.
                    both += Integer.bitCount(ra & rb) + Integer.bitCount(pa & pb) + Integer.bitCount(x & y);
                    either += Integer.bitCount(ra | rb) + Integer.bitCount(pa | pb) + Integer.bitCount(x | y);
                    break;
                default:
                    // Reached only when half > 0. Empty fingerprints return 0 for any index.
                    throw new IllegalArgumentException("Invalid metric index " + metricIndex);
            }
        }
        // One minus Tanimoto: both = 3 and either = 5 gives 0.4. Two fingerprints without set bits
        // count as equal (0).
        return either == 0 ? 0f : 1f - (float) both / either;
    }

    @Override
    List<String> getAliasNames() {
        return ALIAS_NAMES;
    }

    /** The ints as a string of 0/1 characters, bit 0 of int 0 first (shared with ChemicalFingerprint). */
    static String bitString(int[] fp) {
        StringBuilder sb = new StringBuilder(fp.length * 32);
        for (int v : fp) {
            for (int b = 0; b < 32; b++) {
                // >>> binds tighter than &, so this takes bit b of v, starting from the lowest
                // bit.
                sb.append((v >>> b & 1) == 0 ? '0' : '1');
            }
        }
        return sb.toString();
    }

    /** The ints as decimal numbers separated by spaces. */
    static String decimalString(int[] fp) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            sb.append(i == 0 ? "" : " ").append(fp[i]);
        }
        return sb.toString();
    }

    /** The bits as 0/1 values. */
    static float[] bitValues(int[] fp) {
        float[] r = new float[fp.length * 32];
        for (int i = 0; i < r.length; i++) {
            r[i] = fp[i / 32] >>> (i % 32) & 1;
        }
        return r;
    }

    /** The ints whose bits are set where the values are not 0. */
    static int[] bitsOf(float[] descr) {
        int[] r = new int[(descr.length + 31) / 32];
        for (int i = 0; i < descr.length; i++) {
            // Any nonzero value sets the bit, including negatives and NaN.
            if (descr[i] != 0) {
                r[i / 32] |= 1 << (i % 32);
            }
        }
        return r;
    }
}
