/*
 * Holds a molecule's BCUT descriptor: for each configured type, a set number of lowest and highest
 * eigenvalues, kept in two jagged float arrays whose row lengths come from BCUTParameters.
 * Generation runs through the parameters object to BCUTGenerator, which calls startGeneration for
 * the license check and then fills the arrays through the package-private setters. The values can
 * be written and read as bytes, as a delimited string or as a flat float array, all in one order:
 * per type, its lowest values, then its highest. Dissimilarity is Euclidean, either plain or
 * weighted, and optionally normalized. Every constructor except the no-argument one sizes the
 * arrays from the parameters, and so do both setParameters overloads.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * BCUT descriptor class implementation with variable eigenvalue type.
 */

public class BCUT extends MolecularDescriptor implements Licensable {

    /** lowest eigenvalues of the Burden matrix */
    protected float[][] lowestEigenvalues = null;

    /** highest eigenvalues of the Burden matrix */
    protected float[][] highestEigenvalues = null;

    /**
     * The single metric name; its position 0 is the internal metric index handled by
     * getDissimilarity and by BCUTParameters.getNumberOfWeights.
     */
    private static final String[] metrics = { "Euclidean"};

    /**
     * Default threshold for each entry of metrics, matched by position.
     */
    private static final float[] defaultThresholds = new float[] { 10f};

    /**
     * Passed with the feature name to LicenseHandler; it stays empty until setLicenseEnvironment
     * is called.
     */
    private String licenseEnvironment = "";

    /**
     * Shared by getAliasNames and isBcutDescriptorType.
     */
    private static final List<String> ALIAS_NAMES = DescriptorFactory.toLowerCase(Lists.newArrayList("BCUT", "BCUT descriptor"));
    /** Creates a new instance of BCUT */
    public BCUT() {
    }

    /**
     * Constructs a <code>BCUT</code> descriptor with the given
     * verbose <code>descriptorParameters</code>.
     *
     * @param params <code>BCUTParameters</code> instance holding the
     *                descriptor configuration details
     */
    public BCUT(BCUTParameters params) {
        super(params);

        // One row per configured type, with each row as long as that type's lowest or highest
        // count; e.g. two types with Lowest=2 and Highest=2 give two rows of length 2 in each
        // array.
        lowestEigenvalues = new float[params.getTypeCount()][];
        highestEigenvalues = new float[params.getTypeCount()][];

        for (int idx=0; idx<params.getTypeCount(); idx++) {
            lowestEigenvalues[idx] = new float[params.getLowestEigenvaluesCount(idx)];
            highestEigenvalues[idx] = new float[params.getHighestEigenvaluesCount(idx)];
        }

        clear();
    }

    /**
     * Constructs a <code>BCUT</code> descriptor
     * configured with the given <code>xmlConfigurationString</code>.
     *
     * @param params the XML configuration holding descriptor configuration details.
     * @throws IllegalArgumentException if config string validation fails.
     */
    public BCUT(String params) {
        // While params is still null, setParameters parses the XML string into a new
        // BCUTParameters and already sizes the arrays; an invalid string throws before params is
        // assigned.
        setParameters(params);

        BCUTParameters par = (BCUTParameters) this.params;

        lowestEigenvalues = new float[par.getTypeCount()][];
        highestEigenvalues = new float[par.getTypeCount()][];

        for (int idx=0; idx<par.getTypeCount(); idx++) {
            lowestEigenvalues[idx] = new float[par.getLowestEigenvaluesCount(idx)];
            highestEigenvalues[idx] = new float[par.getHighestEigenvaluesCount(idx)];
        }

        clear();
    }

    /**
     * Cloning constructor.
     * @param sd <code>BCUT</code> descriptor to clone.
     */
    public BCUT(BCUT sd) {
        super(sd);

        // The arrays are sized from this copy's parameters and then filled from sd, so later
        // changes to either descriptor's values do not reach the other; the copy uses this side's
        // row lengths, so sd must hold at least that many values per row.
        BCUTParameters par = (BCUTParameters) params;

        lowestEigenvalues = new float[par.getTypeCount()][];
        highestEigenvalues = new float[par.getTypeCount()][];
        for (int idx = 0; idx < par.getTypeCount(); idx++) {
            lowestEigenvalues[idx] = new float[par.getLowestEigenvaluesCount(idx)];
            highestEigenvalues[idx] = new float[par.getHighestEigenvaluesCount(idx)];
        }
        for (int desc = 0; desc < lowestEigenvalues.length; desc++) {
            System.arraycopy(sd.lowestEigenvalues[desc], 0, lowestEigenvalues[desc], 0, lowestEigenvalues[desc].length);
            System.arraycopy(sd.highestEigenvalues[desc], 0, highestEigenvalues[desc], 0, highestEigenvalues[desc].length);
        }
    }

    /**
     * Returns a copy of this <code>BCUT</code> descriptor.
     * @see java.lang.Object#clone()
     */
    public BCUT clone() {
        return new BCUT(this);
    }

    /**
     * Throws LicenseException when the feature is not licensed for licenseEnvironment;
     * startGeneration, fromData, fromString and fromFloatArray call it before they overwrite
     * values.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Molecular Descriptors", licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
                                "Molecular Descriptors", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment=env;
    }

    /**
     * BCUTGenerator calls this before it builds any matrix, so an unlicensed call fails before any
     * work is done.
     */
    void startGeneration() {
        checkLicense();
    }

    public byte[] toData() {
        // Writes into the buffer returned by params.getData(), which BCUTParameters sizes as
        // getLength()*4+1 bytes; byte 0 is left as it is, and each value takes four bytes from
        // offset 1, most significant first, e.g. 1.0f with bits 0x3F800000 lands as 0x3F, 0x80,
        // 0x00, 0x00.
        byte[] d = params.getData();

        int shift = 0;
        for (int desc = 0; desc < lowestEigenvalues.length; desc++) {

            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                int v = Float.floatToIntBits(lowestEigenvalues[desc][i]);
                // j counts down while the low byte is taken and shifted off, so the highest byte
                // ends at the lowest offset of the four.
                for (int j = 3; j >= 0; j--) {
                    d[shift + i * 4 + j + 1] = (byte) (v & 0xff);
                    v >>>= 8;
                }
            }
            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                int v = Float.floatToIntBits(highestEigenvalues[desc][i]);
                for (int j = 3; j >= 0; j--) {
                    // A type's highest values follow its lowest values, so their slot is offset by
                    // the lowest count.
                    d[shift + (lowestEigenvalues[desc].length + i) * 4 + j + 1] = (byte) (v & 0xff);
                    v >>>= 8;
                }
            }

            // shift counts bytes, like i * 4, so each type starts right after the previous one.
            shift += (lowestEigenvalues[desc].length + highestEigenvalues[desc].length) * 4;
        }

        return d;
    }

    public void fromData(byte[] dbRepr) {
        checkLicense();

        // Reads the layout that toData writes; dbRepr must hold at least 1 + 4 times the total
        // value count bytes, and byte 0 is not read.
        int shift = 0;
        for (int desc = 0; desc < lowestEigenvalues.length; desc++) {
            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                int v = 0;
                for (int j = 0; j < 4; j++) {
                    v <<= 8;
                    // Adding 256 and taking the remainder turns the signed byte into 0..255, e.g.
                    // -128 becomes 128, so it is not sign-extended into the higher bits of v.
                    v += (dbRepr[shift + i * 4 + j + 1] + 256) % 256;
                }
                lowestEigenvalues[desc][i] = Float.intBitsToFloat(v);
            }

            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                int v = 0;
                for (int j = 0; j < 4; j++) {
                    v <<= 8;
                    v += (dbRepr[shift + (lowestEigenvalues[desc].length + i) * 4 + j + 1] + 256) % 256;
                }
                highestEigenvalues[desc][i] = Float.intBitsToFloat(v);
            }

            shift += (lowestEigenvalues[desc].length + highestEigenvalues[desc].length) * 4;
        }
    }

    public String getName() {
        return "BCUT descriptor";
    }

    public String getShortName() {
        return "BCUT";
    }

    /**
     * With no parameters yet, a new BCUTParameters is parsed; otherwise the existing object is
     * reconfigured in place. In both cases the arrays are reallocated to the new counts, which
     * discards the earlier values.
     */
    public void setParameters(String parameters) throws MDParametersException {
        if (params == null)
            params = new BCUTParameters(parameters);
        else
            params.fromString(parameters);
        BCUTParameters par = (BCUTParameters) params;

        lowestEigenvalues = new float[par.getTypeCount()][];
        highestEigenvalues = new float[par.getTypeCount()][];

        for (int idx=0; idx<par.getTypeCount(); idx++) {
            lowestEigenvalues[idx] = new float[par.getLowestEigenvaluesCount(idx)];
            highestEigenvalues[idx] = new float[par.getHighestEigenvaluesCount(idx)];
        }
    }

    public void setParameters(MDParameters parameters) throws MDParametersException {
        super.setParameters(parameters);

        // The cast requires the installed parameters to be a BCUTParameters; the arrays are
        // reallocated to its counts, as in the String overload.
        BCUTParameters par = (BCUTParameters) params;

        lowestEigenvalues = new float[par.getTypeCount()][];
        highestEigenvalues = new float[par.getTypeCount()][];

        for (int idx=0; idx<par.getTypeCount(); idx++) {
            lowestEigenvalues[idx] = new float[par.getLowestEigenvaluesCount(idx)];
            highestEigenvalues[idx] = new float[par.getHighestEigenvaluesCount(idx)];
        }
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.BCUTParameters";
    }

    public void clear() {
        // Zeroes the values but keeps the row lengths.
        for (int desc=0; desc < lowestEigenvalues.length; desc++) {
            Arrays.fill(lowestEigenvalues[desc], 0f);
            Arrays.fill(highestEigenvalues[desc], 0f);
        }
    }

    /**
     * Package-private, so it is callable only within this package, where BCUTGenerator uses it;
     * desc is the type index and index is the position within that type.
     */
    void setLowestEigenvalue(int desc, int index, float value) {
        lowestEigenvalues[desc][index] = value;
    }

    void setHighestEigenvalue(int desc, int index, float value) {
        highestEigenvalues[desc][index] = value;
    }

    public float getLowestEigenvalue(int desc, int index) {
        return lowestEigenvalues[desc][index];
    }

    public float getHighestEigenvalue(int desc, int index) {
        return highestEigenvalues[desc][index];
    }

    public final void fromString(String bcut) throws ParseException {
        checkLicense();

        try {
            // The tab, space, comma and semicolon delimiters accept the output of both toString
            // and toDecimalString, and runs of delimiters yield no empty tokens.
            StringTokenizer st = new StringTokenizer(bcut, "\t ,;");

            // Tokens are consumed in the flat order. Extra tokens are ignored, and if parsing
            // fails, the values already parsed stay in place.
            for (int desc=0; desc<lowestEigenvalues.length; desc++) {
                for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                    lowestEigenvalues[desc][i] = Float.parseFloat(st.nextToken());
                }
                for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                    highestEigenvalues[desc][i] = Float.parseFloat(st.nextToken());
                }
            }
        } catch (NullPointerException npe) {
            // A null bcut makes the StringTokenizer constructor throw NullPointerException, which
            // is reported like a short string.
            throw new ParseException(bcut + " too short", 0);
        } catch (NoSuchElementException nse) {
            throw new ParseException(bcut + " too short", 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(bcut + " contains invalid numbers", 0);
        }
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();

        // Joins all values with "; " in the flat order; a type with no lowest values gets a
        // leading separator, which the fromString tokenizer skips.
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                sb.append(lowestEigenvalues[desc][i]);
                if (i + 1 < lowestEigenvalues[desc].length)
                    sb.append("; ");
            }
            if (highestEigenvalues[desc].length > 0)
                sb.append("; ");
            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                sb.append(highestEigenvalues[desc][i]);
                if (i + 1 < highestEigenvalues[desc].length)
                    sb.append("; ");
            }
            if (desc+1 < lowestEigenvalues.length)
                sb.append("; ");
        }

        return sb.toString();
    }

    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                // The length check keeps a tab off the very first lowest value, but every highest
                // value gets a tab in front, so output whose first type has no lowest values
                // starts with a tab.
                if (sb.length()>0)
                    sb.append('\t');
                sb.append(lowestEigenvalues[desc][i]);
            }
            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                sb.append('\t');
                sb.append(highestEigenvalues[desc][i]);
            }
        }

        return sb.toString();
    }

    public float[] toFloatArray() {
        // params.getLength() is the sum of all lowest and highest counts, so shift ends exactly at
        // the array's end; e.g. two types with Lowest=2 and Highest=2 give 8 floats: low0, low1,
        // high0, high1 of type 0, then the same for type 1.
        float[] toReturn = new float[params.getLength()];
        int shift = 0;
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            System.arraycopy(lowestEigenvalues[desc], 0, toReturn, shift, lowestEigenvalues[desc].length);
            shift += lowestEigenvalues[desc].length;
            System.arraycopy(highestEigenvalues[desc], 0, toReturn, shift, highestEigenvalues[desc].length);
            shift += highestEigenvalues[desc].length;
        }
        return toReturn;
    }

    public void fromFloatArray(float[] descr) {
        checkLicense();

        int shift = 0;
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            // descr must hold at least getLength() floats in the toFloatArray order, or arraycopy
            // throws IndexOutOfBoundsException.
            System.arraycopy(descr, shift, lowestEigenvalues[desc], 0, lowestEigenvalues[desc].length);
            shift += lowestEigenvalues[desc].length;
            System.arraycopy(descr, shift, highestEigenvalues[desc], 0, highestEigenvalues[desc].length);
            shift += highestEigenvalues[desc].length;
        }
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            // The generator fills this descriptor's arrays and returns null; a
            // NullPointerException, as from unset parameters or arrays, is printed and rethrown as
            // MDGeneratorException.
            return ((BCUTParameters) params).generate(m, this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException(
                    "Perhaps parameters are not set properly.");
        }
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    /**
     * Returns the default dissimilarity thresholds for the metrics in the order
     * given by <code>getDissimilarityMetrics()</code>.
     * @see #getDissimilarityMetrics()
     */
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public final float getEuclidean(BCUT descr) {

        // Sums the squared differences over all values. When normalized, it divides the distance
        // by the sum of both vector lengths, which by the triangle inequality keeps the result
        // within 0..1; e.g. (3, 4) against (0, 0) gives 5 / (5 + 0) = 1, while two all-zero
        // vectors give 0/0, which is NaN.
        boolean norm = params.isNormalized();
        double d = 0, a = 0, b = 0;
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                // The rows of descr are indexed with this descriptor's lengths, so both must have
                // the same shape.
                double df = lowestEigenvalues[desc][i] - descr.lowestEigenvalues[desc][i];
                d += df * df;
                if (norm) {
                    a += lowestEigenvalues[desc][i] * lowestEigenvalues[desc][i];
                    b += descr.lowestEigenvalues[desc][i] * descr.lowestEigenvalues[desc][i];
                }
            }
            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                double df = highestEigenvalues[desc][i] - descr.highestEigenvalues[desc][i];
                d += df * df;
                if (norm) {
                    a += highestEigenvalues[desc][i] * highestEigenvalues[desc][i];
                    b += descr.highestEigenvalues[desc][i] * descr.highestEigenvalues[desc][i];
                }
            }
        }

        double sqrtD = Math.sqrt(d);
        return (float) (norm ? sqrtD / (Math.sqrt(a) + Math.sqrt(b)) : sqrtD);
    }

    public final float getWeightedEuclidean(BCUT descr) {

        double d = 0, a = 0, b = 0;
        boolean norm = params.isNormalized();
        // Needs one weight per flat value, getLength() in all, which matches getNumberOfWeights
        // for metric 0.
        float[] weights = params.getWeights();
        int wi = 0;
        for (int desc=0; desc<lowestEigenvalues.length; desc++) {
            for (int i = 0; i < lowestEigenvalues[desc].length; i++) {
                double df = lowestEigenvalues[desc][i] - descr.lowestEigenvalues[desc][i];
                // The weight index follows the flat position used by toFloatArray.
                d += weights[wi++] * (df * df);
                if (norm) {
                    a += lowestEigenvalues[desc][i] * lowestEigenvalues[desc][i];
                    b += descr.lowestEigenvalues[desc][i] * descr.lowestEigenvalues[desc][i];
                }
            }
            for (int i = 0; i < highestEigenvalues[desc].length; i++) {
                double df = highestEigenvalues[desc][i] - descr.highestEigenvalues[desc][i];
                d += weights[wi++] * (df * df);
                if (norm) {
                    a += highestEigenvalues[desc][i] * highestEigenvalues[desc][i];
                    b += descr.highestEigenvalues[desc][i] * descr.highestEigenvalues[desc][i];
                }
            }
        }

        double sqrtD = (float) Math.sqrt(d);
        return (float) (norm ? sqrtD / (Math.sqrt(a) + Math.sqrt(b)) : sqrtD);
    }

    /**
     * Returns dissimilarity between this and another molecule as defined by
     * the default metric of the descriptor.
     *
     * @see #getParameters()
     */
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, params.getCurrentMetricIndex());
    }

    /**
     * Binary local dissimilarity function specialized for <code>BCUT</code>.
     *
     * @param other reference descriptor to compare this one to
     * @param parametrizedMetricIndex specifies which dissimilarity measure to use.
     * @return dissimilarity, capped at 1 if the metric is normalized
     */
    public float getDissimilarity(MolecularDescriptor other, int parametrizedMetricIndex) {
        // This sets the current metric on the shared parameters, so the index stays in effect for
        // later calls such as getDissimilarity(MolecularDescriptor).
        params.setCurrentParametrizedMetric(parametrizedMetricIndex);

        // Only internal index 0 (Euclidean) is handled; any other index throws
        // IllegalArgumentException.
        int mi = params.getInternalMetricIndex();

        BCUTParameters p = (BCUTParameters) params;
        boolean as = p.isAsymmetric();

        float diss = 0f;

        switch (mi) {
            case 0:
                // For a symmetric configuration the weighted flag chooses between
                // getWeightedEuclidean and getEuclidean; a normalized result is then capped at 1,
                // e.g. 1.2 becomes 1.
                boolean w = p.isWeighted();

                if (!as && !w)
                    diss = getEuclidean((BCUT) other);
                else if (!as && w)
                    diss = getWeightedEuclidean((BCUT) other);
                //!!! Implement asymmetric functions here - DO NOT FORGET NORMALIZATION !!!

                return params.isNormalized() ?
                        (diss > 1f ? 1f : diss) : diss;

            default:
                throw new IllegalArgumentException("Invalid metricIndex (" + parametrizedMetricIndex + ") passed to BCUT.getDissimilarity()");
        }
    }

    public List<String> getAliasNames() {
        return ALIAS_NAMES;
    }

    static boolean isBcutDescriptorType(String descriptorTypeName) {
        // The argument is lowercased before it is looked up in ALIAS_NAMES.
        return ALIAS_NAMES.contains(descriptorTypeName.toLowerCase());
    }
}
