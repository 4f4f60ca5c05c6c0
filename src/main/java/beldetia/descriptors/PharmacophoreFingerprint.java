/*
 * Holds a 2D pharmacophore fingerprint as a flat float histogram with one bin per unordered
 * feature pair and distance step, and compares two such histograms with Tanimoto, Euclidean, FBPA
 * or Tversky dissimilarities. The array fp is sized from the shared PFParameters object, which
 * also supplies the bin layout, the fuzzy increment tables, the byte buffers for serialization and
 * a scratch array for Tanimoto sums. A PFParameters generator fills bins through the inc
 * overloads, which clamp distances and order each pair before index() maps it to a bin. toData and
 * fromData turn the histogram into big-endian bytes behind a one-byte compression code, and runs
 * of zero bytes may be shortened. Parameters must be set before any bin access, because the
 * default constructor leaves both params and fp null.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 2D Pharmacophore Fingerprint.
 */

public class PharmacophoreFingerprint extends MolecularDescriptor implements Licensable {

        /**
         * Logger used only for FINEST dumps of the byte arrays in toData, fromData, compress and
         * decompress.
         */
        private static final Logger logger = Logger.getLogger("OnlyForScreenMDTest");

	/**
	 * Histogram bins laid out as computed by index(); its length follows params.getLength()
	 * whenever parameters are set.
	 */
	protected float[] fp = null;

	/**
	 * Names reported by getDissimilarityMetrics; the array itself is returned, so callers see and
	 * can change this shared static array.
	 */
	private static final String metrics[] = {"Tanimoto","Euclidean","FBPA","Tversky"};
	/**
	 * Default thresholds, one for each name in metrics, returned as the shared static array.
	 */
	private static final float defaultThresholds[] = {0.2f,20f, 0.15f, 0.5f}; 
        /**
         * Value of byte 0 when the bytes after it are four raw bytes per bin.
         */
        private static final int NO_COMPRESSION_CODE = 0;
        /**
         * Value of byte 0 when each run of zero bytes after it is written as a 0 followed by a run
         * length of 1 to 255.
         */
        private static final int ZERO_SEQUENCE_COMPRESSION_CODE = 1;

	/**
	 * Lowercased once, so isPharmacophoreFpType can match names with any letter case.
	 */
	private static final List<String> ALIAS_NAMES =
		DescriptorFactory.toLowerCase(Lists.newArrayList("PF",
								 "PFP",
								 "PharmacophoreFingerprint",
								 "Pharmacophore Fingerprint",
								 "2D Pharmacophore Fingerprint"));

        /**
         * Field initializers run before any constructor body, so the license checks made in the
         * constructors always use this empty value; only later calls to isLicensed see a value set
         * with setLicenseEnvironment.
         */
        private String licenseEnvironment = "";

	/**
	 * Leaves params and fp null; setParameters must be called before any bin, string or byte
	 * method.
	 */
	public PharmacophoreFingerprint() {
            checkLicense();
        }

	/**
	 * Allocates fp at the parameter length and zeroes it; the license check runs last and can
	 * throw LicenseException after the fields are set.
	 */
	public PharmacophoreFingerprint(PFParameters params) {
		this.params = params;
		fp = new float[params.getLength() ];
		clear();
            checkLicense();
	}

	/**
	 * The string is parsed into a new PFParameters because params is still null here.
	 */
	public PharmacophoreFingerprint(String params) {
		this.setParameters(params);
		clear();
            checkLicense();
	}
	
	/**
	 * Shares the parameters object but copies the bins, so changing bins of the copy leaves the
	 * source alone, while setParameters(String) on either one reparses the shared PFParameters for
	 * both.
	 */
	public PharmacophoreFingerprint(PharmacophoreFingerprint pfp) {
		this.params = pfp.params;
		if (pfp.fp != null) {
			fp = new float[pfp.fp.length];
			for (int i=0;i<fp.length;i++) this.fp[i] = pfp.fp[i];
		}
		else fp=null;
            checkLicense();
	}

	@Override
	public PharmacophoreFingerprint clone() {
		return new PharmacophoreFingerprint(this);
	}

        /**
         * Throws LicenseException when the "Molecular Descriptors" license is not granted for
         * licenseEnvironment.
         */
        private void checkLicense() throws LicenseException {
            LicenseHandler.getInstance().checkLicense("Molecular Descriptors", this.licenseEnvironment);
        }

        public boolean isLicensed() {
            return LicenseHandler.getInstance().isLicensed("Molecular Descriptors", this.licenseEnvironment);
        }

        public void setLicenseEnvironment(String env) {
            this.licenseEnvironment = env;
        }

	void startGeneration() {}

	public String getName() {
		return "2D pharmacophore fingerprint";
	}

        /**
         * Returns short name of the MolecularDescriptor. 
         * @return short name
         */
	public String getShortName() {
		return "PF";
	}

	public String getParametersClassName() {
		return "beldetia.descriptors.PFParameters"; 
	}

	/**
	 * Keeps an existing array when its length already fits, and zeroes it in both cases.
	 */
	public void setParameters(MDParameters parameters) {
		this.params = parameters;
		// The array is reallocated whenever its length differs from params.getLength(), so
		// loops over fp.length always match the parameters.
		if (fp == null || fp.length != params.getLength()) {
			fp = new float[params.getLength()];
		}
		clear();
	}

	/**
	 * When params already exists the string is parsed into that same object, so every fingerprint
	 * copied from this one, which shares it, sees the new settings too.
	 */
	public void setParameters(String parameters) throws MDParametersException {
		if (params==null) {
			params = new PFParameters(parameters);
		}
		else params.fromString(parameters);
		if (fp == null || fp.length != params.getLength()) fp = new float[params.getLength()];
		clear();
	}

	/** Converts the fingerprint to byte array representation.
	 */

	public byte[] toData() {

		// The buffer comes from the parameters and must hold 1 + 4 × fp.length bytes: byte 0 for
		// the code, then bin i at offsets 4i+1 to 4i+4.
		byte[] d = params.getData();
                // the first byte is reserved for containing the "no compression" code

                d[0] = NO_COMPRESSION_CODE; // no compression
		for (int i=0;i<fp.length;i++) {
			int v = Float.floatToIntBits(fp[i]);

			// Writes the IEEE bits of the float most significant byte first; for 1.0f (0x3F800000)
			// bin 0 becomes 3F 80 00 00 at offsets 1 to 4.
			for (int j= Float.SIZE/Byte.SIZE-1;j>=0;j--) {
				d[i*4+j+1] = (byte)(v & 0xFF);
				v >>>= 8;
			}
		}
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Data in bytes: " + Arrays.toString(d));
                }
                // Fuzzy fingerprints are always returned raw; others go through compress, which
                // may still return them raw.
                return ((PFParameters) params).isFuzzyFingerprint() ? d : compress(d);
	}

	/** Converts byte array representation of the fingerprint back to a PharmacophoreFingerprint object.
	 *
	 */

	public void fromData(byte[] dbRepr) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "From db: " + Arrays.toString(dbRepr));
                }
                // Raw input (code 0) is used as given; compressed input is expanded into the
                // parameters' data buffer.
                byte[] data = decompress(dbRepr);
		for (int i=0;i<fp.length;i++) {
			int v = 0;
			for (int j=0;j<Float.SIZE/Byte.SIZE;j++) {
				v = v<<8;
				// Adding 256 and taking the remainder turns the signed byte into 0..255 before it
				// is shifted into the int, so 0x80 adds 128 and not -128.
				v += ( data[i*4+j+1]+256 ) % 256;
			}
			fp[i] =  Float.intBitsToFloat(v) ;
		}
	}

        /**
         * First pass only counts the output length: a nonzero byte costs one byte and a zero run
         * costs two bytes for each piece of at most 255, so a run of 600 zeros becomes 255, 255
         * and 90, six bytes in all.
         */
        private byte[] compress(byte[] d) {
            int to = 1;
            int zLen;
            for (int from = 1; from < d.length; ) {
                if (d[from] == 0) {
                    zLen = 0;
                    while (from < d.length && d[from] == 0) {
                        from++;
                        zLen++;
                    }
                    while (zLen > 0) {
                        to++;
                        final int cLen = zLen > 255 ? 255 : zLen;
                        zLen -= cLen;
                        to++;
                    }
                    
                } else {
                    to++;
                    from++;
                }
            }
            // Compression is kept only when the output is at most 70% of the input; for 10 bins
            // (41 bytes) that means at most 28 bytes, else the original buffer is returned with
            // code 0.
            if (to > d.length * 0.7) {
                d[0] = NO_COMPRESSION_CODE;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "No compression.");
                }
                return d;
            }
            // Second pass, reading from a copy of d, so that a single zero, which is written as
            // two bytes, cannot overwrite bytes of d that are still unread.
            final byte[] src = d.clone();
            // Second pass writes the pairs into d itself, then byte 0 is set to the compressed
            // code.
            to = 1;
            for (int from = 1; from < d.length; ) {
                if (src[from] == 0) {
                    zLen = 0;
                    while (from < d.length && src[from] == 0) {
                        from++;
                        zLen++;
                    }
                    while (zLen > 0) {
                        d[to++] = 0;
                        final int cLen = zLen > 255 ? 255 : zLen;
                        zLen -= cLen;
                        d[to++] = (byte) cLen;
                    }

                } else {
                    d[to++] = src[from++];
                }
            }
            d[0] = ZERO_SEQUENCE_COMPRESSION_CODE; // zero sequence compression
            PFParameters p = (PFParameters) params;
            // Output arrays are cached in params by exact length, so the array returned here is
            // reused and overwritten by any later compress call that yields the same length.
            if (p.compressedData[to] == null) {
                p.compressedData[to] = new byte[to];
            }
            System.arraycopy(d, 0, p.compressedData[to], 0, to);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "After compression: " + Arrays.toString(p.compressedData[to]));
            }
            return p.compressedData[to];
        }

        protected byte[] decompress(byte[] data) {
            // Anything but code 1 in byte 0 is treated as raw data and returned without copying.
            if (data[0] != ZERO_SEQUENCE_COMPRESSION_CODE) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "No decompression.");
                }
                return data;
            }
            int zLen;
            // The result is written into the parameters' data buffer; bytes past the last decoded
            // one keep whatever that buffer held before.
            byte[] d = params.getData();
            for (int i = 1, di = 1; i < data.length; i++) {
                if (data[i] == 0) {
                    // The byte after a zero is the run length, read as unsigned; a stored 0xFF
                    // gives 255 zeros.
                    zLen = data[++i];
                    zLen = (zLen + 256) % 256;
                    for (int j = 0; j < zLen; j++) {
                        d[di++] = 0;
                    }
                } else {
                    d[di++] = data[i];
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "After decompression: " + Arrays.toString(d));
            }
            return d;
        }


/** Calculates the fingerprint from a molecule.
 * @param m molecule to be fingerprinted
 * @throws beldetia.descriptors.MDGeneratorException if it is unable to fingerprint
 * the supplied molecule using the object's own parameters.
 * @return the String array produced by the parameters' generator
 */
	public String[] generate(Molecule m) throws MDGeneratorException {
		// A NullPointerException from anywhere inside the generator, not just from unset params,
		// is printed and turned into MDGeneratorException.
		try {
			return ((PFParameters) params).generate(m,this);
		}
		catch(NullPointerException ne) {
			ne.printStackTrace();
			throw new MDGeneratorException("Parameters are not set properly.");
		}
	}

/** Increments the intersection histogram for features indexed by fa and fb.
 *  @param fa  index of feature symbol a
 *  @param fb  index of feature symbol b
 *  @param dist  distance of the feature pair a-b
 */

	public final void inc(int fa, int fb, int dist) {
		PFParameters p = (PFParameters) params;
		// Distances outside [minDist, maxDist] are counted in the first or last distance bin.
		if (dist < p.getMinDist() ) dist = p.getMinDist();
		if (dist > p.getMaxDist() ) dist = p.getMaxDist();
		// index() expects the larger feature index first, so the pair is ordered; A-B and B-A fill
		// the same bin.
		if (fa >= fb)
			incBin(index(fa,fb,dist),1);
		else
			incBin(index(fb,fa,dist),1);
	}
	
/** Increments the intersection histogram for features indexed by fa and fb, for
 *  fuzzy binned distance probability distributions
 *  @param fa  index of feature symbol a
 *  @param fb  index of feature symbol b
 *  @param dist  distance of the feature pair a-b
 *  @param nrRotBonds  number of rotatable bonds
 */

	public final void inc(int fa, int fb, int dist, int nrRotBonds) {
		PFParameters p = (PFParameters) params;
		if (dist < p.getMinDist() ) dist = p.getMinDist();
		if (dist > p.getMaxDist() ) dist = p.getMaxDist();
        // Row r of this table gives the increments for r rotatable bonds; column d is the share
        // added at distance offset d.
        float[][] fuzzyIncrements = p.getGaussianFuzzyIncrements();
		// Counts beyond the table use its last row.
		if (nrRotBonds >= fuzzyIncrements.length ) {
			nrRotBonds = fuzzyIncrements.length-1;
		}
		int ffa = (fa>=fb) ? fa : fb;
		int ffb = (fa>=fb) ? fb : fa;
		float fv;
                boolean stillWithin = true;

                // Walks outward from the clamped distance and stops at the first offset where
                // neither side is still inside [minDist, maxDist].
                for (int d=0;stillWithin && d<p.getNDists();d++) {   // please note incBin is overloaded!
			stillWithin = false;
			fv = fuzzyIncrements[nrRotBonds][d];
			if (dist+d <= p.getMaxDist() ) {
				incBin(index(ffa,ffb,dist+d),fv);
                                stillWithin = true;
                        }
			// Offset 0 is added only once; negative offsets are added only when the parameters ask
			// for symmetrical fuzzy spreading.
			if (p.isSymmetricalFuzzy() && dist-d >= p.getMinDist() && d != 0) {
				incBin(index(ffa,ffb,dist-d),fv);
                                stillWithin = true;
                        }
			
                }

	}

/** Increments the intersection histogram for features indexed by fa and fb, for
 *  fuzzy binned distance probability distributions or alternatively 2D fingerprints
 *  @param fa  index of feature symbol a
 *  @param fb  index of feature symbol b
 *  @param dist  distance of the feature pair a-b
 *  @param incr  binned probability increments
 */

	public final void inc(int fa, int fb, int dist, float[] incr) {
		PFParameters p = (PFParameters) params;
		if (dist < p.getMinDist() ) dist = p.getMinDist();
		if (dist > p.getMaxDist() ) dist = p.getMaxDist();
		int ffa = (fa>=fb) ? fa : fb;
		int ffb = (fa>=fb) ? fb : fa;
                // A null increment array falls back to adding 1 to the single bin of the clamped
                // distance.
                if (incr==null) { incBin(index(ffa,ffb,dist),1); return;}
		boolean stillWithin = true;

		for (int d=0;stillWithin && d<p.getNDists();d++) {   // please note incBin is overloaded!
			stillWithin = false;
			if (dist+d <= p.getMaxDist() ) {
					// The increment array is centred at position nDists: offset +d reads
					// incr[nDists+d] and offset -d reads incr[nDists-d], so it needs at least 2 ×
					// nDists entries.
					incBin(index(ffa,ffb,dist+d),incr[p.getNDists()+d]);
					stillWithin = true;
			}
			if (p.isSymmetricalFuzzy() && dist-d >= p.getMinDist() && d != 0) {
				incBin(index(ffa,ffb,dist-d),incr[p.getNDists()-d]);
				stillWithin = true;
			}
		}

		}


	/**
	 * Raw bin access by flat index, without clamping or pair ordering.
	 */
	public final void inc(int bin) {
		fp[bin]++;
	}
	
	public final void put(int bin, int newValue) {
		fp[bin] = newValue;
	}

	public final void put(int bin, float newValue) {
		fp[bin] = newValue;
	}

	/**
	 * Unlike inc, the distance is not clamped, so a distance outside [minDist, maxDist] yields an
	 * index of another pair or an out-of-range index.
	 */
	public final float get(int fa, int fb, int dist) {
		PFParameters p = (PFParameters) params;
		if (fa >= fb)
			return getBin(index(fa,fb,dist));
		else
			return getBin(index(fb,fa,dist));
	}

	public final float get(int bin) {
		return fp[bin];
	}

	/**
	 * Throws NullPointerException when no parameters have been set, since fp is still null.
	 */
	public final void clear() {
		for (int i=0;i<fp.length;i++) fp[i] = 0;
	}

	public final String toString() {
		return toHistogramString(", ",true);
	}
		
	/**
	 * Reads the format of toHistogramString: tokens split on space, '|', '=' and ',' give two
	 * feature symbols, then one value per distance step from minDist to maxDist; pairs missing
	 * from the text stay zero from clear().
	 */
	public final void fromString(String pfp) throws java.text.ParseException {
		PFParameters p = (PFParameters) params;
		clear();
		try {
			StringTokenizer st = new StringTokenizer(pfp," |=,");
			while (st.hasMoreTokens() ) {
				int fa = p.getSymbolIndex(st.nextToken() );
				int fb = p.getSymbolIndex(st.nextToken() );
				for (int d=p.getMinDist();d<=p.getMaxDist(); d+=p.getResolution() ) {
					String hs = st.nextToken();
					// Symbols are used in the order given, so a pair must appear with the larger
					// feature index first to reach the bin that get() reads.
					putBin(index(fa,fb,d),Float.parseFloat(hs) );	
				}
			}
		}
		catch (NullPointerException | NoSuchElementException npe) {
            // Running out of tokens in the middle of a pair, or a symbol lookup that yields null,
            // is reported as a too-short string at offset 0.
            throw new ParseException(pfp + " too short", 0);
	}
		catch (NumberFormatException nfe) {
            throw new ParseException(pfp + " contains invalid numbers", 0);
	}	
	}

	/**
	 * One "A B @ d = v" entry per pair and distance, with pairs taken as fa ≥ fb; with
	 * nonZeroOnly, zero bins are skipped by the empty if branch.
	 */
	public final String toString(String sep,boolean nonZeroOnly) {
		PFParameters p = (PFParameters) params;
		DecimalFormat df = params.getDecForm();
		boolean fuzzy = p.isFuzzyFingerprint();
		float v;
		StringBuffer sb = new StringBuffer();
		for (int fa=0;fa<p.getNumberOfFeatures();fa++) {
			for (int fb=0;fb<=fa;fb++) {
				for (int dist=p.getMinDist();dist<=p.getMaxDist();dist+=p.getResolution()) {
					v = get(fa,fb,dist);
					if (v == 0 && nonZeroOnly);
					else {
						if (sb.length() > 0) sb.append(sep);
						sb.append(p.getSymbol(fa)+" "+p.getSymbol(fb)+" @ "+dist+" = ");
						sb.append(df.format(v));
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * One "A B = | v v ... |" group per pair, with every distance step in it; nonZeroOnly drops
	 * only groups whose bins are all zero.
	 */
	public final String toHistogramString(String sep,boolean nonZeroOnly) {
		PFParameters p = (PFParameters) params;
		DecimalFormat df = params.getDecForm();
		boolean fuzzy = p.isFuzzyFingerprint();
		float v;
		StringBuffer sb = new StringBuffer();
		StringBuffer hb = new StringBuffer();
		boolean nzFound;
		for (int fa=0;fa<p.getNumberOfFeatures();fa++) {
			for (int fb=0;fb<=fa;fb++) {
				nzFound = false;
				hb.delete(0,hb.length());
				hb.append(p.getSymbol(fa)+" "+p.getSymbol(fb)+" = | ");
				for (int dist=p.getMinDist();dist<=p.getMaxDist();dist+=p.getResolution()) {
					v = get(fa,fb,dist);
					if (v != 0) nzFound = true;

					// Fuzzy bins use the parameters' decimal format; counts are truncated to int,
					// so 2.7 prints as 2.
					if (fuzzy) {
							hb.append(df.format(v)).append(' ');
					}
					else hb.append((int) v).append(' ');	
				}
				if (nzFound || !nonZeroOnly) {
					if (sb.length() > 0) sb.append(sep);
					sb.append(hb.toString()).append("|");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * All bins in flat index order, tab separated, with no pair labels.
	 */
	public final String toDecimalString() {
		PFParameters p = (PFParameters) params;
		DecimalFormat df = params.getDecForm();
		boolean fuzzy = p.isFuzzyFingerprint();
		float v;
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<fp.length;i++) {
			if (sb.length() > 0) sb.append('\t');
			v = get(i);
			sb.append(df.format(v));
		}
		return sb.toString();
	}
	public float[] toFloatArray(){
        return fp.clone();
    }
	
    /**
     * With no array yet the input is copied whole; otherwise exactly fp.length values are copied,
     * so descr must be at least that long.
     */
    public void fromFloatArray(float[] descr){
        if(fp==null) {  fp = descr.clone();return;}
    	for (int i=0;i<fp.length;i++) {
            fp[i] = descr[i];
        }
    }

	public Color[] getAtomSetColors() {
		return ((PFParameters) params).getAtomSetColors();
	}

	public String[] getAtomSetNames() {
		return ((PFParameters) params).getAtomSetNames();
	}

	public int[] getAtomSetIndexes(Molecule m) {
		return ((PFParameters) params).getAtomSetIndexes(m,this);
	}

	public String[] getDissimilarityMetrics() {
		return metrics;
	}

        public float[] getDefaultDissimilarityMetricThresholds(){
            return defaultThresholds;
        }


	/**
	 * Plain L2 distance; when normalized it is divided by the sum of both vector norms, which
	 * keeps it within 0..1 by the triangle inequality; for bins (3,0) and (0,4) it gives 5, or 5/7
	 * ≈ 0.71 when normalized.
	 */
	public final float getEuclidean(PharmacophoreFingerprint f) {
		boolean norm = params.isNormalized();
		double d = 0,a = 0, b = 0;
		for (int i=0; i < fp.length; i++) {
			double df = fp[i]-f.fp[i];
			d += df*df;
			if (norm) {
				a += fp[i]*fp[i];
				b += f.fp[i]*f.fp[i];
			}
		}
                d = Math.sqrt(d);
		return (float) ((norm) ? d/(Math.sqrt(a)+Math.sqrt(b)) : d);
	}

	public final float getAsymmetricEuclidean(PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		boolean norm = params.isNormalized();
		double k1 = p.getAsymmetryFactor();
		double k2 = 1-k1;
		double d = 0, a = 0, b = 0;
		for (int i=0; i < fp.length; i++) {
			double df = fp[i]-f.fp[i];
			// Bins where this fingerprint is larger are weighted by k1, the others by 1-k1; with
			// factor 0.5 the result is the plain distance times √0.5.
			d += ((df >= 0) ? k1 : k2) * (df*df);
			if (norm) {
				a += fp[i]*fp[i];
				b += f.fp[i]*f.fp[i];
			}
		}
                d = Math.sqrt(d);
		return (float) ((norm) ? d/(Math.sqrt(a)+Math.sqrt(b)) : d);
	}

	
        public final float getWeightedEuclidean(PharmacophoreFingerprint f) {
                boolean norm = params.isNormalized();
                double d = 0,a = 0, b = 0;
                // One weight per bin, so the weight array must be at least fp.length long.
                float[] weights = params.getWeights();
                for (int i=0; i < fp.length; i++) {
                        double df = fp[i]-f.fp[i];
                        d += weights[i] * (df*df);
                        if (norm) {
                                a += fp[i]*fp[i];
                                b += f.fp[i]*f.fp[i];
                        }
                }
                d = (float) Math.sqrt(d);
                return (float) ((norm) ? d/(Math.sqrt(a)+Math.sqrt(b)) : d);
        }

    	public final float getWeightedAsymmetricEuclidean(PharmacophoreFingerprint f) {
		boolean norm = params.isNormalized();
		double k1 = params.getAsymmetryFactor();
		double k2 = 1-k1;
		double d = 0, a = 0, b = 0;
		float[] weights = params.getWeights();
		for (int i=0; i < fp.length; i++) {
			double df = fp[i]-f.fp[i];
			d += ((df >= 0) ? k1 : k2) * weights[i] * (df*df);
			if (norm) {
				a += fp[i]*fp[i];
				b += f.fp[i]*f.fp[i];
			}
		}
                d = (float) Math.sqrt(d);
		return (float) ((norm) ? d/(Math.sqrt(a)+Math.sqrt(b)) : d);
	}
	

	/**
	 * Runs over ordered feature pairs, so each mixed pair is counted twice and each same-feature
	 * pair once; a pair whose two self-products are both zero adds nothing to either sum.
	 */
	public final float getSymmetricFBPA(PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		float nom = 0;
		float den = 0;
		float MM,mM,mm,wab;
		// Indexed here by feature, and each pair is weighted by the product of the two feature
		// weights.
		float w[] = params.getWeights();
		for (int fa=0;fa<p.getNumberOfFeatures();fa++) {
			for (int fb=0;fb<p.getNumberOfFeatures();fb++) {
				MM = f.getConvolutionProduct(fa,fb,f);
				mm = this.getConvolutionProduct(fa,fb,this);
				if (mm+MM > 0) {
					mM = getConvolutionProduct(fa,fb,f);
					wab = w[fa] * w[fb];
					// Each pair adds 1 - 2·cross/(self_this + self_other), which is 0 when the two
					// distance profiles are equal and 1 when the cross product is zero.
					nom += wab * (1 - 2 * mM / (mm +MM ) );
					den += wab;
				}
			}
		}
		// Returns 0 when no pair was counted.
		return (den != 0) ? nom/den : 0;
	}
	
	public final float getAsymmetricFBPA(PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		float nom = 0;
		float den = 0;
		float MM,mM,mm,wab;
		float w[] = p.getWeights();
		for (int fa=0;fa<p.getNumberOfFeatures();fa++) {
			for (int fb=0;fb<p.getNumberOfFeatures();fb++) {
				MM = f.getConvolutionProduct(fa,fb,f);
				// The "self" product of this fingerprint is taken from its values blended with the
				// other fingerprint's values, not from its own values alone.
				mm = this.getAsymetricConvolutionProduct(fa,fb,f,true);
				if (mm+MM > 0) {
					mM = this.getAsymetricConvolutionProduct(fa,fb,f,false);
					wab = w[fa] * w[fb];
					nom += wab * (1 - 2 * mM / (mm +MM ) );
					den += wab;
				}
			}
		}
		return (den != 0) ? nom/den : 0;
	}
	
	/**
	 * Sums this(d1) × f(d2) × exp[d1][d2] over both distance ranges, which run from minDist up to
	 * but not including maxDist; exp is indexed by the raw distance values.
	 */
	private float getConvolutionProduct(int fa,int fb,PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		float[][] exp = p.getFuzzyExponents();
		float cp = 0;
		for (int d1=p.getMinDist();d1<p.getMaxDist(); d1+=p.getResolution()) {
			float psim = this.get(fa,fb,d1);
			for (int d2=p.getMinDist();d2<p.getMaxDist(); d2+=p.getResolution()) 
				cp += psim * f.get(fa,fb,d2) * exp[d1][d2];
		}
		return cp;
	}
	
	private float getAsymetricConvolutionProduct(int fa,int fb,PharmacophoreFingerprint M, boolean self) {
		
		PharmacophoreFingerprint fM = M;
		PFParameters p = (PFParameters) params;
		float[][] exp = p.getFuzzyExponents();
		float cp = 0;
		float epsilon = p.getAsymmetryFactor();
		for (int d1=p.getMinDist();d1<p.getMaxDist(); d1+=p.getResolution()) {
			float psim = this.get(fa,fb,d1);
			for (int d2=p.getMinDist();d2<p.getMaxDist(); d2+=p.getResolution()) {
				float psiM = fM.get(fa,fb,d2);
				float psiStar = Math.min(psim,psiM);
				// With epsilon 0 the value is min(this, other); with epsilon 1 it is this
				// fingerprint's own value.
				float psiEps = (1-epsilon)*psiStar + epsilon*psim;
				cp += psiEps * ((self) ? psiEps : psiM) *  exp[d1][d2];
			}
		}
		return cp;
	}

	
	/**
	 * The three sums live in params.xyz, so two comparisons using the same parameters object must
	 * not run at the same time.
	 */
	public final float getTanimoto(PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		calculateXYZ(f);
		if (p.isAsymmetric()) {
				float alpha = p.getAsymmetryFactor();
				// With α the asymmetry factor, the denominator is α·(only in this) + (1-α)·(only
				// in f) + common; α = 0.5 with sums 2, 3 and 5 gives 1 - 2/(0.5 + 1.5 + 2) = 0.5.
				return 1 - p.xyz[0] / ( alpha * (p.xyz[1]-p.xyz[0]) + (1-alpha) * (p.xyz[2]-p.xyz[0]) + p.xyz[0]);
		}
		else return 1.0f -  p.xyz[0] / (p.xyz[1]+p.xyz[2]-p.xyz[0]);
	}

	public float getTversky(PharmacophoreFingerprint f) {
		// Both Tversky weights come from this fingerprint's parameters, alpha for this side and
		// beta for f.
		return Metrics.tversky(fp, params.getTverskyAlpha(), f.fp, params.getTverskyBeta());
	}

	public final float getScaledTanimoto(PharmacophoreFingerprint f,PharmacophoreFingerprint hypothesis) {
		PFParameters p = (PFParameters) params;
		// Without a hypothesis this is the unscaled Tanimoto.
		if (hypothesis == null) return this.getTanimoto(f);
		calculateXYZ(f,hypothesis);
		if (p.isAsymmetric()) {
				float alpha = p.getAsymmetryFactor();
				return 1 - p.xyz[0] / ( alpha * (p.xyz[1]-p.xyz[0]) + (1-alpha) * (p.xyz[2]-p.xyz[0]) + p.xyz[0]);
		}
		else return 1 - p.xyz[0] / (p.xyz[1]+p.xyz[2]-p.xyz[0]);
	}

	private void calculateXYZ(PharmacophoreFingerprint f) {
		PFParameters p = (PFParameters) params;
		
		// xyz[0] gets the sum of bin-wise minima, xyz[1] the sum of this fingerprint and xyz[2]
		// the sum of f.
		p.xyz[0] = p.xyz[1] = p.xyz[2] = 0;
		for (int i=0;i<fp.length;i++) {
			p.xyz[0] += Math.min(fp[i],f.fp[i]);
			p.xyz[1] += fp[i];
			p.xyz[2] += f.fp[i];
		}
	}

	private void calculateXYZ(PharmacophoreFingerprint f,PharmacophoreFingerprint hypothesys) {
		PFParameters p = (PFParameters) params;
		float sf = p.getScaleFactor();
		float csf;
		p.xyz[0] = p.xyz[1] = p.xyz[2] = 0;
		for (int i=0;i<fp.length;i++) {
			// Bins that are zero in the hypothesis keep weight 1; the others are weighted by
			// scaleFactor × hypothesis value, so scale 2 and hypothesis 3 weigh that bin by 6.
			csf = (hypothesys.get(i)==0) ? 1 : sf * hypothesys.get(i);
			p.xyz[0] += Math.min(fp[i],f.fp[i]) * csf;
			p.xyz[1] += fp[i] * csf;
			p.xyz[2] += f.fp[i] * csf;
		}
	}

/** Increments the histogram bin designated by bin index.
 * @param bi bin index
 * @param value increment value
 */

	 private void incBin(int bi,int value) {
		 fp[bi] += value;
	 }

	 private void incBin(int bi,float value) {
		 fp[bi] += value;
	 }
	
/** Put int value to the histogram bin designated by bin index
 *  
 * @param bi bin index
 * @param newValue new value
 */

	 private void putBin(int bi,int newValue) {
		 fp[bi] = newValue;
	 }	

/** Put float value to the histogram bin designated by bin index

 * @param bi bin index
 * @param newValue new value
 */

	 private void putBin(int bi,float newValue) {
		 fp[bi] = newValue;
	 }
	
/** Returns the histogram bin value
 * 
 * @param bi bin index 
 * @return bin value
 */	 
	 private float getBin(int bi) {
		 return fp[bi];
	 }



/** Returns the histogram bin index of the feature pair fa-fb at the given distance:<br>
 *	bin index = ((fa*(fa+1))/2+fb)*nDists+(dist-minDist)/resolution
 */

    public int index(int fa, int fb, int dist) {
		PFParameters p = (PFParameters) params;
        return ((fa*(fa+1))/2+fb)*p.getNDists()+(dist - p.getMinDist() ) / p.getResolution();
	}



	/**
	 * Uses whatever metric index the parameters currently hold.
	 */
	public float getDissimilarity(MolecularDescriptor fp2) {
		return getDissimilarity(fp2,params.getCurrentMetricIndex());
	}

	public float getDissimilarity(MolecularDescriptor fp2,int metricIndex) {
		// Changes the shared parameters, so the chosen metric stays current for later calls
		// without an index and for every fingerprint sharing this params object.
		params.setCurrentParametrizedMetric(metricIndex);

		int mi=params.getInternalMetricIndex();
		PFParameters p = (PFParameters) params;
		// The factor is fixed at 1 here.
		float pena = 1;
		float diss = 0;
		boolean as = p.isAsymmetric();
		switch (mi) {
			case 0 : { // Tanimoto / Soergel
				diss = p.isScaled() ? pena*getScaledTanimoto((PharmacophoreFingerprint) fp2,(PharmacophoreFingerprint) p.getScalingHypothesis() ) :
							 pena * getTanimoto((PharmacophoreFingerprint) fp2);
			// Tanimoto results above 1 are capped at 1.
			if (diss > 1 ) diss = 1;
			return diss;
			}
			case 1 : { // Euclidean
				// The asymmetric and weighted flags select one of four Euclidean variants.
				boolean w=p.isWeighted();
				if (!as && !w) diss = pena * getEuclidean((PharmacophoreFingerprint) fp2);
				else if  (as && !w) diss = pena * getAsymmetricEuclidean((PharmacophoreFingerprint) fp2);
				else if (!as && w)  diss = pena * getWeightedEuclidean((PharmacophoreFingerprint) fp2);
				else		    diss = pena * getWeightedAsymmetricEuclidean((PharmacophoreFingerprint) fp2);
			        // Unnormalized distances are returned as they are, without a cap.
			        if(p.isNormalized() && diss > 1) diss = 1;
				return diss;
			}
			case 2 : { // FBPA
				// FBPA results are not capped.
				if (!as) diss = pena * getSymmetricFBPA((PharmacophoreFingerprint) fp2);
				else diss = pena * getAsymmetricFBPA((PharmacophoreFingerprint) fp2);
			return diss;
			}
			case 3 : { // Tversky
				    diss = getTversky((PharmacophoreFingerprint) fp2);
				    if (diss > 1 ) diss = 1;
			            return diss;
			}
			default : throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex + ") passed to PharmacophoreFingerprint.getDissimilarity()");
		}
	}

    /**
     * Constant 0 whatever the other descriptor is.
     */
    public float getLowerBound(MolecularDescriptor fp2) {
            return 0.0f;
    }

    /**
     * It tells if this pf is limited to d.
     * 
     * @param d the fingerprint to compare with
     * @return {@code true} if no bin of this fingerprint exceeds the corresponding bin of d
     */
    public boolean isSubsetOf(PharmacophoreFingerprint d) {
        PharmacophoreFingerprint pd = d;
        // Compares bin by bin over the parameter length; both fingerprints must have at least that
        // many bins.
        for (int i = 0; i < this.params.getLength(); i++)
            if (this.get(i) > pd.get(i)) return false;
        return true;
    }
	


/*	Penalty from the feature pairs present in only one of the two fingerprints,
 *  relative to the number of common ones; currently unused.
 */
	
	private float calcPharmacophorePenalty(PharmacophoreFingerprint pf) {
		int nCommon = 0;
		int nInThis = 0;
		int nInPf = 0;
		boolean inThis,inPf;
	
		PFParameters p = (PFParameters) params;

		for (int fa=0;fa<p.getNumberOfFeatures();fa++) {
			for (int fb=0;fb<=fa;fb++) {
				// For each pair only the smallest distance at which either fingerprint is nonzero
				// is looked at: the pair is common when both are nonzero there, otherwise it is
				// counted for the side that has it.
				for (int dist=p.getMinDist();dist<=p.getMaxDist();dist+=p.getResolution()) {
					inThis = this.get(fa,fb,dist) > 0;
					inPf = pf.get(fa,fb,dist) > 0;
					if (inThis) {
						if (inPf) nCommon++;
						else nInThis++;
						break;
					}
					else if (inPf) {
						nInPf++;
						break;					
					}	
				}
			}
		}
		// With no common pairs the raw count is returned, so 0 common and 3 one-sided pairs gives
		// 3, while 2 common and 3 one-sided gives 1.5.
		return (nCommon != 0) ? ((float) (nInThis + nInPf ))/ nCommon :
								(nInThis + nInPf ); 
					
	}


	public float getMaxDist() {
		return ((PFParameters) params).getMaxDist();
	}

	public float getMinDist() {
		return ((PFParameters) params).getMinDist();
	}

	public float getResolution() {
		return ((PFParameters) params).getResolution();
	}

	public int getNumberOfFeatures() {
		return ((PFParameters) params).getNumberOfFeatures();
	}
	
	public String getSymbol(int feature) {
		return ((PFParameters) params).getSymbol(feature);
	}

        public float get(int feature1,int feature2, float dist) {
                // The float distance is truncated toward zero, so 3.9 reads the bin for 3.
                return get(feature1,feature2,(int) dist);
        }

	  /**
	   * A descriptor type can contain several aliases.
	   * 
	   * @return list of possible alias names
	   */
        @Override
        public List<String> getAliasNames() {
            return ALIAS_NAMES;
        }

        /**
         * Checks whether the given descriptor type name equals to any of
         * the pharmacophore fingerprint's alias names
         * 
         * @param descriptorTypeName name for test
         * @return {@code true} if the test name belongs to pharmacophore
         * fingerprint
         */
        static boolean isPharmacophoreFpType(String descriptorTypeName) {
		// The argument is lowercased first, so "pfp" and "PFP" both match; a null name throws
		// NullPointerException.
		return ALIAS_NAMES.contains(descriptorTypeName.toLowerCase());
	}
}
