package beldetia.descriptors;

import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import com.beldetia.util.BinaryDataUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chemical hashed fingerprint: the linear paths of a molecule up to
 * {@link CFParameters#getBondCount()} bonds, each setting {@link CFParameters#getBitCount()} bits
 * of a bit string of {@link CFParameters#getLength()} bits. Compared by Tanimoto (optionally
 * asymmetric) or Euclidean dissimilarity.
 */
public class ChemicalFingerprint extends MolecularDescriptor {

    private static final String[] METRICS = {"Tanimoto", "Euclidean"};
    private static final float[] THRESHOLDS = {0.5f, 10f};
    private static final List<String> ALIAS_NAMES = DescriptorFactory.toLowerCase(
            new ArrayList<>(Arrays.asList("ChemicalFingerprint", "CF", "Chemical Fingerprint")));

    /**
     * Bit i is bit i % 32 of fp[i / 32]. The array is empty until parameters or data give it a
     * size.
     */
    private int[] fp = new int[0];

    /** A fingerprint whose default parameters are made when first needed. */
    public ChemicalFingerprint() {
    }

    public ChemicalFingerprint(CFParameters parameters) {
        super(parameters);
        fp = new int[parameters.getInternalSize()];
    }

    private ChemicalFingerprint(ChemicalFingerprint other) {
        super(other);
        // The array is copied so a clone and its source never share bits.
        fp = other.fp.clone();
    }

    @Override
    public ChemicalFingerprint clone() {
        return new ChemicalFingerprint(this);
    }

    @Override
    public String getName() {
        return "Chemical fingerprint";
    }

    @Override
    public String getShortName() {
        return "CF";
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.CFParameters";
    }

    @Override
    public void setParameters(String parameters) throws MDParametersException {
        params = new CFParameters(parameters);
        // New parameters discard the current bits and leave a zeroed array of the new size.
        fp = new int[params.getInternalSize()];
    }

    @Override
    public void setParameters(MDParameters parameters) {
        params = parameters;
        fp = new int[params.getInternalSize()];
    }

    /** The parameters; default ones are made on first use. */
    @Override
    public CFParameters getParameters() {
        // Defaults are made lazily, and the bits are reset to zeros of the default size.
        if (params == null) {
            params = new CFParameters();
            fp = new int[params.getInternalSize()];
        }
        return (CFParameters) params;
    }

    /** Generates the fingerprint of the molecule (in its aromatic form) into this object. */
    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        CFParameters p = getParameters();
        Molecule s = p.standardize(m);
        // Replaces the bits with length / 32 ints, e.g. 32 ints for 1024 bits. No strings are
        // returned.
        fp = new MolHandler(s).generateFingerprintInInts(p.getInternalSize(), p.getBitCount(), p.getBondCount());
        return new String[0];
    }

    /** True if every bit set here is set in the other fingerprint too (a substructure screen). */
    public boolean isSubSetOf(ChemicalFingerprint other) {
        int[] o = other.fp;
        for (int i = 0; i < fp.length; i++) {
            // Beyond the end of the other array its bits count as zeros. Ints of the other array
            // past this one's length are ignored.
            if ((fp[i] & ~(i < o.length ? o[i] : 0)) != 0) {
                return false;
            }
        }
        return true;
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
        return ReactionFingerprint.bitString(fp);
    }

    @Override
    public String toBinaryString() {
        return toString();
    }

    /** The fingerprint's ints as decimal numbers separated by spaces. */
    @Override
    public String toDecimalString() {
        return ReactionFingerprint.decimalString(fp);
    }

    /** Reads the 0/1 form of {@link #toString()} or the decimal form of {@link #toDecimalString()}. */
    @Override
    public void fromString(String descr) throws ParseException {
        String s = descr.trim();
        // Only a 0/1 string whose length is a multiple of 32 is read as bits. "0101" has 4
        // characters and is read as the decimal number 101.
        if (s.matches("[01]+") && s.length() % 32 == 0) {
            int[] r = new int[s.length() / 32];
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '1') {
                    // Example: a '1' at position 33 sets bit 1 of r[1].
                    r[i / 32] |= 1 << (i % 32);
                }
            }
            fp = r;
            return;
        }
        // An empty string gives an empty fingerprint. Numbers may be separated by whitespace,
        // commas or bars.
        String[] parts = s.isEmpty() ? new String[0] : s.split("[\\s,|]+");
        int[] r = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                r[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // The error offset is the index of the bad number, not a character position.
                throw new ParseException("Invalid fingerprint value: " + parts[i], i);
            }
        }
        fp = r;
    }

    /** The bits as 0/1 values. */
    @Override
    public float[] toFloatArray() {
        return ReactionFingerprint.bitValues(fp);
    }

    /** Sets the bits whose values are not 0. */
    @Override
    public void fromFloatArray(float[] descr) {
        fp = ReactionFingerprint.bitsOf(descr);
    }

    @Override
    public String[] getDissimilarityMetrics() {
        return METRICS.clone();
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return THRESHOLDS.clone();
    }

    /** Dissimilarity by the current parametrized metric. */
    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, getParameters().getCurrentMetricIndex());
    }

    /** Dissimilarity by the given parametrized metric. */
    @Override
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        CFParameters p = getParameters();
        // This changes the current metric of this fingerprint's parameters for later calls as
        // well.
        p.setCurrentParametrizedMetric(metricIndex);
        // Any other descriptor type throws ClassCastException.
        ChemicalFingerprint f = (ChemicalFingerprint) other;
        // Internal metric 0 is Tanimoto, and every other index is Euclidean.
        return p.getInternalMetricIndex() == 0 ? getTanimoto(f) : getEuclidean(f);
    }

    /**
     * Tanimoto dissimilarity 1 - c / (a + b - c) of the bit counts; asymmetric form
     * 1 - c / (alpha (a - c) + (1 - alpha) (b - c) + c). Two empty fingerprints give 0.
     */
    public float getTanimoto(ChemicalFingerprint f) {
        int a = 0, b = 0, c = 0;
        // Only the ints both arrays have are counted.
        int n = Math.min(fp.length, f.fp.length);
        for (int i = 0; i < n; i++) {
            a += Integer.bitCount(fp[i]);
            b += Integer.bitCount(f.fp[i]);
            c += Integer.bitCount(fp[i] & f.fp[i]);
        }
        // Example: a=10, b=8, c=6 gives 1 - 6/12 = 0.5. Asymmetric with factor 1 gives 1 - 6/10 =
        // 0.4. This fingerprint's parameters decide the form, not the other's.
        float den = params != null && params.isAsymmetric()
                ? params.getAsymmetryFactor() * (a - c) + (1 - params.getAsymmetryFactor()) * (b - c) + c
                : a + b - c;
        return den == 0 ? 0f : 1f - c / den;
    }

    /**
     * Euclidean distance, the square root of the number of differing bits; normalized by
     * sqrt(a) + sqrt(b) when the metric is normalized.
     */
    public float getEuclidean(ChemicalFingerprint f) {
        int x = 0, a = 0, b = 0;
        int n = Math.min(fp.length, f.fp.length);
        for (int i = 0; i < n; i++) {
            // Example: 4 differing bits give 2. Normalized with a=9 and b=16, the result is 2/7,
            // about 0.286.
            x += Integer.bitCount(fp[i] ^ f.fp[i]);
            a += Integer.bitCount(fp[i]);
            b += Integer.bitCount(f.fp[i]);
        }
        if (params != null && params.isNormalized()) {
            double den = Math.sqrt(a) + Math.sqrt(b);
            return den == 0 ? 0f : (float) (Math.sqrt(x) / den);
        }
        return (float) Math.sqrt(x);
    }

    @Override
    List<String> getAliasNames() {
        return ALIAS_NAMES;
    }
}
