package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * ECFP circular fingerprint.
 * Supports both ECFP and FCFP fingerprints.
 * See {@link ECFPParameters} for details.
 */
@SuppressWarnings("serial")
public class ECFP extends MolecularDescriptor implements Licensable {
	/** identifiers. */
	protected int[] ids = null;
	/** bit representation. */
	protected int[] fp = null;
	/** number of set bits. */
	protected int brightness;

	/** dissimilarity metrics. */
	private static final String[] metrics = {"Tanimoto", "Euclidean"};
	/** default thresholds. */
	private static final float[] defaultThresholds = {0.5f, 10f};

	/** index of default metric. */
	private int defaultMetricIndex = 0;

	/** possible simple names. */
	private static final List<String> ALIAS_NAMES = DescriptorFactory
			.toLowerCase(Lists.newArrayList("ECFP", "ECFP fingerprint", "ECFP descriptor"));
		
	private String licenseEnvironment = "";

	/** creates an empty fingerprint obejct (without parameters). */
	public ECFP() {
		// This constructor sets no parameters and does not call clear(), so ids stays null until
		// parameters or data are set.
		checkLicense();
	}

	/**
	 * creates a new fingerprint object using the parameters specified.
	 * @param params parameters
	 */
	public ECFP(ECFPParameters params) {
		super(params);
		clear();
		checkLicense();
	}

	/**
	 * creates a new fingerprint object using the parameters serialized in the string.
	 * @param params serialized params
	 */
	public ECFP(String params) {
		setParameters(params);
		checkLicense();
	}

	/**
	 * copy constructor. This instance will also have the same parameters.
	 * @param ecfp source ECFP
	 */
	public ECFP(ECFP ecfp) {
		// Only the identifiers are copied. fp is left null, so the bit vector and brightness are
		// rebuilt on demand using the shared params.
		super(ecfp.params);
		if (ecfp.ids != null) {
			ids = new int[ecfp.ids.length];
			System.arraycopy(ecfp.ids, 0, ids, 0, ids.length);
		} else {
			ids = null;
		}
		fp = null;
	}

	@Override
	public ECFP clone() {
		return new ECFP(this);
	}

	private void checkLicense() throws LicenseException {	
		LicenseHandler.getInstance().checkLicense("ECFP/FCFP", licenseEnvironment);
	}

	@Override
	public boolean isLicensed(){
		return LicenseHandler.getInstance().isLicensed("ECFP/FCFP", licenseEnvironment);
	}

	@Override
	public void setLicenseEnvironment(String sessionId) {	
		this.licenseEnvironment = sessionId;
	}
	
	
	/**
	 * returns the name of this type of molecular descriptors.
	 * @return "ECFP fingerprint"
	 */
	@Override
	public String getName() {
		return "ECFP fingerprint";
	}

	/**
	 * returns the short name of this type of molecular descriptors.
	 * @return "ECFP"
	 */
	@Override
	public String getShortName() {
		return "ECFP";
	}

	/**
	 * returns the name of the MDParameters implementation used for this type of molecular descriptors.
	 * @return {@link ECFPParameters}.class.getName()
	 */
	@Override
	public String getParametersClassName() {
		return "beldetia.descriptors.ECFPParameters";
	}

	/**
	 * sets the parameters; and clears this fingerprint.
	 */
	@Override
	public void setParameters(MDParameters parameters) throws MDParametersException {
		super.setParameters(parameters);
		clear();
	}

	/**
	 * sets the parameters; and clears this fingerprint.
	 */
	@Override
	public void setParameters(String parameters) throws MDParametersException {
		// On first use a new parameters object is created. After that the existing object is
		// updated in place, so other holders of it see the change.
		if (params == null) {
			super.setParameters(new ECFPParameters(parameters));
		} else {
			params.fromString(parameters);
		}
		clear();
	}

	/** clears the fingerprint, resets it to zero length. */
	public void clear() {
		// An empty array rather than null, so length-based methods work before any data is loaded.
		ids = new int[0];
		fp = null;
	}


    /**
	 * serializes the fingerprint to a byte array (big-endian).
	 * <ul><li>N: integer: length
	 * <li>N*x: integers: fingerprint</ul>
	 */
	@Override
	public byte[] toData() {
		// The first 4 bytes hold the count, then each identifier follows in 4 big-endian bytes.
		// For example, ids {1} gives 00 00 00 01 00 00 00 01.
		byte[] d = new byte[4 + ids.length * 4];
		int n = ids.length;
		for (int j = 3; j >= 0; j--) {
			d[j] = (byte) (n & 0xff);
			n >>>= 8;
		}
		for (int i = 0; i < ids.length; i++) {
			int v = ids[i];
			for (int j = 3; j >= 0; j--) {
				d[4 + i * 4 + j] = (byte) (v & 0xff);
				v >>>= 8;
			}
		}
		
		return d;
	}
	
	/**
	 * fills the fingerprint with the content of the input byte array (big-endian).
	 * The format is the same used by the {@link #toData()} method.
	 */
	@Override
	public void fromData(byte[] data) {
		int n = 0;
		for (int j = 0; j < 4; j++) {
			n <<= 8;
			n |= data[j] & 0xff;
		}
		// The count comes from the first 4 bytes, and data must hold at least 4 + 4*n bytes. The
		// identifiers are kept in the stored order without sorting.
		ids = new int[n];
		for (int i = 0; i < ids.length; i++) {
			int v = 0;
			for (int j = 0; j < 4; j++) {
				v <<= 8;
				v |= data[4 + i * 4 + j] & 0xff;
			}
			ids[i] = v;
		}
		fp = null;
	}
	
	/**
	 * returns a serialized representation of this descriptor.
	 * <p>Warning: the output is <i>not</i> compatible with other types of molecular descriptors!</p>
	 * @return serialized format using decimal digits.
	 */
	@Override
	public final String toString() {
		return toDecimalString();
	}
	
    /**
     * {@inheritDoc}
     * <p>The format uses tab as delimiter within a line.
     */
	@Override
	public final String toDecimalString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(ids[i]);
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toBinaryString() {
		requireBinaryVector();
		StringBuilder sb = new StringBuilder();
		// '|' is appended after every 8th bit. A length that is not a multiple of 8 leaves a
		// trailing partial group.
		for (int i = 0; i < params.getLength(); i++) {
			sb.append(get(i));
			if ((i + 1) % 8 == 0) {
				sb.append('|');
			}
		}
		return sb.toString();
	}
	
	/**
	 * initializes the fingerprint with the input data using tab or space as delimiters.
	 * @param ecfp data
	 * @throws ParseException
	 */
	@Override
	public final void fromString(String ecfp) throws ParseException {
		try {
			// Tokens may be separated by tabs or spaces, so output from toDecimalString() reads
			// back the same. An empty string gives zero identifiers.
			StringTokenizer st = new StringTokenizer(ecfp, "\t ");
			int n = st.countTokens();
			ids = new int[n];
			for (int i = 0; i < n; i++) {
				ids[i] = Integer.parseInt(st.nextToken());
			}
		} catch (NullPointerException npe) {
			throw new ParseException(ecfp + " too short", 0);
		} catch (NumberFormatException nfe) {
			throw new ParseException(ecfp + " contains invalid numbers", 0);
		}
		fp = null;
	}

    /**
     * exports the sparse vector as a float[] array.
     * Each identifier uses two entries in the output vector.
     */
	@Override
	public float[] toFloatArray() {
		float[] array = new float[ids.length * 2];
		for (int i = 0; i != ids.length; i++) {
			// An arithmetic shift keeps the sign, so the upper half can be negative. The lower 16
			// bits are stored unsigned, from 0 to 65535. Both fit exactly in a float.
			array[i * 2] = ids[i] >> 16;
			array[i * 2 + 1] = ids[i] & 0xFFFF;
		}
		return array;
	}

    /**
     * imports a float[] array representing a sparse vector of identifiers.
     * Each identifier is read from two consecutive entries, as written by {@link #toFloatArray()}.
     */
	@Override
	public void fromFloatArray(float[] descr) {
		ids = new int[descr.length / 2];
		for (int i = 0; i != ids.length; i++) {
			// This inverts toFloatArray(): upper half << 16 combined with the unsigned lower half.
			// For example, -1 is stored as (-1, 65535) and rebuilt as 0xFFFFFFFF. An odd trailing
			// entry is ignored.
			ids[i] = ((int) descr[i * 2]) << 16 | ((int) descr[i * 2 + 1]) & 0xFFFF;
		}
		fp = null;
	}

    /**
     * returns a copy of the identifiers.
     * @return int array with identifiers.
     */
	public int[] toIntArray() {
		return ids.clone();
	}

    /**
     * imports a sparse vector of identifiers.
     * @param array identifiers (will be sorted if needed)
     */
	public void fromIntArray(int[] array) {
		ids = array.clone();
		// The identifiers are sorted here. fromData, fromString, fromFloatArray and
		// fromIdentiferSet keep the order they are given.
		Arrays.sort(ids);
		fp = null;
	}

	/**
	 * return the identifiers as a Set.
	 */
	public Set<Integer> toIdentiferSet() {
		Set<Integer> set = new TreeSet<Integer>();
		for (int f : ids) {
			set.add(f);
		}
		return set;
	}

	/**
	 * imports a set with identifiers.
	 */
	public void fromIdentiferSet(Set<Integer> set) {
		ids = new int[set.size()];
		int i = 0;
		// A TreeSet gives ascending order. Other sets give their own iteration order, and a null
		// element throws on unboxing.
		for (Integer x : set) {
			ids[i++] = x;
		}
		fp = null;
	}
	
	/**
	 * @deprecated use {@link #toIdentiferSet()} instead.
	 */
	@Deprecated
	public Set<Integer> toFeatureSet() {
		return toIdentiferSet();
	}

	/**
	 * @deprecated use {@link #fromIdentiferSet(Set)} instead.
	 */
	@Deprecated
	public void fromFeatureSet(Set<Integer> set) {
		fromIdentiferSet(set);
	}

	/**
	 * exports the binary vector as a BitSet.
	 * @return BitSet
	 */
	public BitSet toBitSet() {
		requireBinaryVector();
		BitSet bitSet = new BitSet(fp.length * 32);
		for (int i = 0; i != fp.length; i++) {
			int x = fp[i];
			// The low bit of x is visited first and belongs at j = 31. Shifting right walks toward
			// j = 0, so BitSet index i*32+j matches the bit order set in requireBinaryVector().
			for (int j = 31; j >= 0; j--) {
				if ((x & 1) != 0) {
					bitSet.set(i * 32 + j);
				}
				x >>= 1;
			}
		}
		return bitSet;
	}

    /** returns the number of identifiers. */
	public int getIdentiferCount() {
		return ids.length;
	}

	/**
	 * @deprecated
	 * @see #getIdentiferCount()
	 */
	@Deprecated
	public int getFeatureCount() {
		return ids.length;
	}

    /** returns the brightness of the binary vector after calling {@link #requireBinaryVector()}. */
	public int getBrightness() {
		requireBinaryVector();
		return brightness;
	}

    /** converts the sparse vector to a binary vector (if it was not done so before). */
	protected void requireBinaryVector() {
		// The bit vector is built lazily and cached. Every method that changes ids must set fp to
		// null so the vector and brightness are rebuilt from the new identifiers.
		if (fp == null) {
			fp = new int[params.getInternalSize()];
			Arrays.fill(fp, 0);
			for (int f : ids) {
				int pos = ECFPGenerator.getBitPosition(f, (ECFPParameters) params);
				// Position 0 is the most significant bit of fp[0]. For example, pos 37 sets bit 1
				// << 26 in fp[1], because 31 - 37 % 32 = 26. get() and toBitSet() read bits in the
				// same order.
				fp[pos / 32] |= 1 << (31 - pos % 32);
			}
			// Brightness is recomputed only when fp is rebuilt. Callers must go through
			// requireBinaryVector() before reading it.
			brightness = 0;
			for (int i : fp) {
				brightness += Metrics.calcBitCount(i);
			}
		}
	}

    /** drops the binary vector (it will be recreated when needed). */
	public void dropBinaryVector() {
		fp = null;
	}

    /**
     * returns the value of cell cellIndex in the binary vector of feature presence,
     * after calling {@link #requireBinaryVector()}.
     * @param cellIndex index of the cell in the binary vector
     * @return 1 if the feature is present; 0 if it is not.
     */
	private int get(int cellIndex) {
		requireBinaryVector();
		return ((fp[cellIndex / 32] & 1 << (31 - cellIndex % 32)) == 0) ? 0 : 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] generate(Molecule m) throws MDGeneratorException {
		try {
			return ((ECFPParameters) params).generate(m, this);
		} catch (NullPointerException ne) {
			ne.printStackTrace();
			throw new MDGeneratorException("Parameters are not set properly.");
		}
	}

	/**
	 * @return {"Tanimoto" "Euclidean"}
	 */
	@Override
	public String[] getDissimilarityMetrics() {
		return metrics;
	}

	/**
	 * @return default thresholds for Tanimoto and Euclidean dissimilarity metrics.
	 */
	@Override
	public float[] getDefaultDissimilarityMetricThresholds() {
		return defaultThresholds;
	}
	
	/** @return default metric index. */
	@Override
	public int getDefaultMetricIndex() {
		return defaultMetricIndex;
	}
	
    /** @return the default threshold for the specified metric. */
	@Override
	public float getDefaultThreshold(int metricIndex) {
		// Index 0 is Tanimoto and 1 is Euclidean. Other indices throw
		// ArrayIndexOutOfBoundsException.
		return defaultThresholds[metricIndex];
	}

	/**
     * returns the common bit count between this and the other.
     * @param f other fingerprint
     * @return # bits that are set in both
     */
	@SuppressWarnings("unused")
	private int getCommonBitCount(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		int x = 0;
		for (int i = 0; i < fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] & f.fp[i]);
		}
		return x;
	}

	/**
	 * calculates the Tanimoto dissimilarity between the two fingerprints.
	 * Symmetric: 1 - x / (Na + Nb - x), where Na and Nb are the bit counts of the two fingerprints
	 * and x is the number of common bits (0 if both are empty).
	 * Asymmetric: 1 - x / (a * (Na - x) + (1 - a) * (Nb - x) + x), where a is the asymmetry factor.
	 * @param f other fingerprint
	 * @return Tanimoto 
	 */
	public float getTanimoto(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		int x = 0;
		int y = brightness;
		int z = f.brightness;
		// Both vectors are sized by this instance's params.getInternalSize(). This loop assumes f
		// was built with the same size.
		for (int i = 0; i < fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] & f.fp[i]);
		}
		if (params.isAsymmetric()) {
			float alpha = params.getAsymmetryFactor();
			// Unlike the symmetric branch, this has no zero guard. With two empty fingerprints the
			// denominator is 0, the division gives NaN, and NaN is returned.
			return 1.0f - (x / (alpha * (y - x) + (1f - alpha) * (z - x) + x));
		} else {
			// Two empty fingerprints give a zero denominator, and they count as identical
			// (distance 0). For example, Na=10, Nb=8 and x=6 give 1 - 6/12 = 0.5.
			return (y + z - x == 0) ? 0 : 1f - (float) x / (y + z - x);
		}
	}
	
	/**
	 * calculates the Euclidean distance between the two fingerprints.
	 * Note: if params.isNormalized() is true, the distance is normalized by the lengths -
     * not by the same binary vector with fixed size!
	 * @param f other fingerprint
	 * @return Euclidean distance
	 */
	public float getEuclidean(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		boolean norm = params.isNormalized();
		int x = 0;
		int y = 0;
		int z = 0;
		for (int i = 0; i < fp.length; i++) {
			x += Metrics.calcBitCount(fp[i] ^ f.fp[i]);
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		// With normalization, two empty fingerprints give 0 / 0 and the result is NaN.
		return norm ?
				 (float) (Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) : (float) Math.sqrt(x);
	}
	
	/**
	 * calculates weighted Euclidean distance between the two fingerprints.
	 * Note: if params.isNormalized() is true, the distance is normalized by the lengths -
     * not by the same binary vector with fixed size!
	 * @param f other fingerprint
	 * @return weighted Euclidean distance
	 */
	public float getWeightedEuclidean(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		boolean norm = params.isNormalized();
		float x = 0;
		int y = 0;
		int z = 0;
		float[] w = params.getWeights();
		for (int i = 0; i < fp.length; i++) {
			int fi = fp[i] ^ f.fp[i];
			// The low bit of fi is weighted by w[i*32+31], which matches the position order in
			// requireBinaryVector(). The weights array needs at least fp.length * 32 entries.
			for (int bi = 31; bi >= 0; bi--) {
				x += w[i * 32 + bi] * (fi & 1);
				fi >>= 1;
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm ?
				 (float) (Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) : (float) Math.sqrt(x);
	}
	
	/**
	 * calculates the asymmetric Euclidean distance between the two fingerprints.
	 * Note: if params.isNormalized() is true, the distance is normalized by the lengths -
     * not by the same binary vector with fixed size!
	 * @param f other fingerprint
	 * @return asymmetric Euclidean distance
	 */
	public float getAsymmetricEuclidean(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		boolean norm = params.isNormalized();
		float x = 0.0f;
		int y = 0;
		int z = 0;
		float a = params.getAsymmetryFactor();
		for (int i = 0; i < fp.length; i++) {
			int f1i = fp[i];
			int f2i = f.fp[i];
			// Like the weighted loop, this scans each word from its low bit up. A bit set only in
			// this fingerprint adds a, and a bit set only in the other adds 1 - a.
			for (int bi = 31; bi >= 0; bi--) {
				int b1 = f1i & 1;
				int b2 = f2i & 1;
				f1i >>= 1;
				f2i >>= 1;
				if (b1 != b2) {
					x += (b1 == 1) ? a : (1f - a);
				}
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm ?
				 (float) (Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) : (float) Math.sqrt(x);
	}

	/**
	 * calculates weighted asymmetric Euclidean distance between the two fingerprints.
	 * Note: if params.isNormalized() is true, the distance is normalized by the lengths -
     * not by the same binary vector with fixed size!
	 * @param f other fingerprint
	 * @return weighted Euclidean distance
	 */
	public float getWeightedAsymmetricEuclidean(ECFP f) {
		requireBinaryVector();
		f.requireBinaryVector();
		boolean norm = params.isNormalized();
		float x = 0.0f;
		int y = 0;
		int z = 0;
		float[] w = params.getWeights();
		float a = params.getAsymmetryFactor();
		for (int i = 0; i < fp.length; i++) {
			int f1i = fp[i];
			int f2i = f.fp[i];
			for (int bi = 31; bi >= 0; bi--) {
				int b1 = f1i & 1;
				int b2 = f2i & 1;
				f1i >>= 1;
				f2i >>= 1;
				if (b1 != b2) {
					x += w[i * 32 + bi] * ((b1 == 1) ? a : (1f - a));
				}
			}
			if (norm) {
				y += Metrics.calcBitCount(fp[i]);
				z += Metrics.calcBitCount(f.fp[i]);
			}
		}
		return norm ?
				 (float) (Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) : (float) Math.sqrt(x);
	}

	/**
	 * calculates the dissimilarity between this and other descriptor using their current parameters.
	 * @param other
	 * @return dissimilarity
	 */
	@Override
	public float getDissimilarity(MolecularDescriptor other) {
		return getDissimilarity(other, params.getCurrentMetricIndex());
	}

	/**
	 * calculates the dissimilarity between this and other descriptor, using the parameters of this one.
	 * The given metric becomes the current metric of these parameters.
	 * @param other
	 * @param metricIndex index of input metrics
	 * @return dissimilarity
	 * @exception IllegalArgumentException  when invalid metricIndex is passed
	 */
	@Override
	public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
		// This changes the current metric of the shared parameters as a side effect, which affects
		// later calls to getDissimilarity(other).
		params.setCurrentParametrizedMetric(metricIndex);
		int mi = params.getInternalMetricIndex();
		switch (mi) {
			case 0: // Tanimoto
				return getTanimoto((ECFP) other);
			// Exactly one of the four weighted/asymmetric combinations always matches, so this
			// case never falls through to the exception.
			case 1: // Euclidean
				boolean w = params.isWeighted();
				boolean a = params.isAsymmetric();
				if (!w && !a) {
					return getEuclidean((ECFP) other);
				} else if (w && !a) {
					return getWeightedEuclidean((ECFP) other);
				} else if (!w && a) {
					return getAsymmetricEuclidean((ECFP) other);
				} else if (w && a) {
					return getWeightedAsymmetricEuclidean((ECFP) other);
				}
		}
		throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex + ") passed to ECFP.getDissimilarity()");
	}
	
	@Override
	public List<String> getAliasNames() {
		return ALIAS_NAMES;
	}

	/**
	 * @param descriptorTypeName
	 * @return <code>true</code> if the input type name refers to this descriptortype
	 */
	static boolean isEcfpType(String descriptorTypeName) {
		// The aliases are stored lowercased, so the lookup ignores case. A null name throws
		// NullPointerException.
		return ALIAS_NAMES.contains(descriptorTypeName.toLowerCase());
	}
	

}
