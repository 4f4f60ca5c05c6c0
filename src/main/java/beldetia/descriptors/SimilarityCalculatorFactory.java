/*
 * Turns a semicolon-separated parameter string into a similarity calculator over int[] data. The
 * private constructor accepts either a positional shorthand (metric name, then optional Tversky
 * weights) or name=value pairs, and rejects a mix of the two. A BitSet records which of the
 * metric, query weight and target weight have been set, so a repeated entry raises ParseException.
 * create then chooses the calculator class from the parsed metric and the fixed representation.
 * Numbers are read as plain floats first, falling back to the default-locale NumberFormat.
 */
package beldetia.descriptors;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimilarityCalculatorFactory {

    private final Log log = LogFactory.getLog(SimilarityCalculatorFactory.class);

    /**
     * possible descriptor representation type.
     */
    public static enum Representation {

        /** Scalar value, both sides (binary type). It can be in string or integer format.
         * Calculator: naive implementation
         */
        SCALAR,
        /** Integer based array. It is used for unsorted bitsets.
         * Calculator: class specific implementation (intes (probably) more efficient than BitSet)
         */
        INTEGER_ARRAY,
        /** Bitsets describing a descriptor. If query side contains an int[] and target side contains a BitSet these classes can be used.
         * BitSet has to be stored on the down-side. BitSet.length()-1 have to be shorter (or the same) than BitSet.length().
         * Calculator: BitSet.and() and an optimized counter.
         */
        INTEGER_ARRAY_BIT_REPR,
        /**
         * Float based array. It is used for example Euclidean calculation.
         * Calculator: theoretically it is possible (aligment calculations) but not implemented now.
         */
        FLOAT_ARRAY,
        /**
         * For molecule alignment.
         * Calculator: theoretically it is possible but not implemented now.
         */
        ALIGNMENT;
    }
    /**
     * No code here assigns rep again, so every branch in create is tested against this value.
     */
    private Representation rep = Representation.INTEGER_ARRAY_BIT_REPR;
    /**
     * String.split treats this as a regular expression, so changing it to a regex metacharacter
     * would change how the string is cut.
     */
    public static String SEPARATOR = ";";
    /**
     * Also a regular expression: isThere uses it to classify each entry and the pair branch splits
     * on it.
     */
    private static String betweenNameAndValue = "=";
    private MetricsType mt;
    private float tverskyWeightForQuery = 1f;
    private float tverskyWeightForTarget = 1f;
    /**
     * Bit 0 marks the metric name, bit 1 the query weight and bit 2 the target weight.
     */
    private BitSet wasAlreadySettedInParamString;
    private float threshold = -1f;

    /**
     * Compiles isin as a regex and reports whether it matches anywhere in s, not only at the
     * start.
     */
    private static boolean isThere(final String s, final String isin) {
        Pattern pattern = Pattern.compile(isin);
        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }

    /**
     * An unknown name makes MetricsType.valueOf throw IllegalArgumentException, not
     * ParseException. The preset weights overwrite any set earlier. For example,
     * "tverskyWeightForQuery=0.3;Metrics=DICE" ends with a query weight of 0.5, because the metric
     * entry is handled after the weight.
     */
    private void setMetricsType(final String s) throws ParseException {
        if (this.wasAlreadySettedInParamString.get(0)) {
            throw new ParseException("Metric name was already defined.", 0);
        }
        this.mt = MetricsType.valueOf(s);
        if (this.mt == MetricsType.SUBSTRUCTURE) {
            this.tverskyWeightForQuery = 1f;
            this.tverskyWeightForTarget = 0f;
        }
        else if (this.mt == MetricsType.SUPERSTRUCTURE) {
            this.tverskyWeightForQuery = 0f;
            this.tverskyWeightForTarget = 1f;
        }
        else if (this.mt == MetricsType.DICE) {
            this.tverskyWeightForQuery = 0.5f;
            this.tverskyWeightForTarget = 0.5f;
        }

        // DEFAULT is mapped after the weight presets, so it keeps the initial weights of 1 and 1.
        if (this.mt == MetricsType.DEFAULT) {
            this.mt = MetricsType.TANIMOTO;
        }
        this.wasAlreadySettedInParamString.set(0, true);
    }

    private SimilarityCalculatorFactory(final String params) throws ParseException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Construct; params: " + params);
        }
        // Trailing empty pieces are dropped by split. An empty string gives one empty entry, which
        // then fails in valueOf.
        String[] a = params.split(SEPARATOR);
        if (this.log.isDebugEnabled()) {
            this.log.debug("a: " + Arrays.toString(a));
        }
        this.wasAlreadySettedInParamString = new BitSet();
        // Analyse if it is in name-value pair format
        int count = 0;
        // Counts the entries that contain "=". For example, "TVERSKY;0.7;0.3" gives 0 (shorthand),
        // while "Metrics=DICE;0.5" gives 1 of 2 and is rejected.
        for (int i = 0; i < a.length; i++) {
            if (isThere(a[i], betweenNameAndValue)) {
                count++;
            }
        }
        if (count > 0 && count < a.length) {
            throw new ParseException("Do not mix the short hand notation with the normal parameter style.", 0);
        }
        // Short hand notation case is here
        if (count == 0) {
            // In shorthand, weights are read only for TVERSKY. Any extra entries after another
            // metric name are ignored.
            setMetricsType(a[0].trim().toUpperCase());
            if (this.mt == MetricsType.TVERSKY) {
                if (a.length > 1) {
                    this.tverskyWeightForQuery = SimilarityCalculatorFactory.parse(a[1]);
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("tvq: " + this.tverskyWeightForQuery);
                    }
                }
                if (a.length > 2) {
                    this.tverskyWeightForTarget = SimilarityCalculatorFactory.parse(a[2]);
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("tvt: " + this.tverskyWeightForTarget);
                    }
                }
            }
            if (this.log.isDebugEnabled()) {
                this.log.debug("count == 0; mt: " + this.mt);
            }
        }
        else {
            // Names are compared without regard to case, and entries with unrecognised names are
            // skipped. If no Metrics entry appears, mt stays null and create ends in its exception
            // branch.
            for (int i = 0; i < a.length; i++) {
                String[] pair = a[i].split(betweenNameAndValue);
                String name = pair[0].trim();
                String val = pair[1].trim();
                if (name.equalsIgnoreCase("Metrics")) {
                    setMetricsType(val.toUpperCase());
                }
                else {
                    if (name.equalsIgnoreCase("tverskyWeightForQuery")) {
                        if (this.wasAlreadySettedInParamString.get(1)) {
                            throw new ParseException("tverskyWeightForQuery was already defined.", 0);
                        }
                        this.wasAlreadySettedInParamString.set(1, true);
                        this.tverskyWeightForQuery = SimilarityCalculatorFactory.parse(val);
                    }
                    else {
                        if (name.equalsIgnoreCase("tverskyWeightForTarget")) {
                            if (this.wasAlreadySettedInParamString.get(2)) {
                                throw new ParseException("tverskyWeightForTarget was already defined.", 0);
                            }
                            this.wasAlreadySettedInParamString.set(2, true);
                            this.tverskyWeightForTarget = SimilarityCalculatorFactory.parse(val);
                        }
                    }
                }
            }
        }

        if (this.log.isDebugEnabled()) {
            this.log.debug("mt: " + this.mt + " tvq: " + this.tverskyWeightForQuery + " tvt: " + this.tverskyWeightForTarget);
        }

    }

    /**
     * Passes -1 for both from and to, which go unchanged to the calculator constructors.
     */
    public static SimilarityCalculator<int[]> create(final String params) throws ParseException {
        return SimilarityCalculatorFactory.create(params, -1, -1);
    }

    public static SimilarityCalculator<int[]> create(final String params, final int from, final int to) throws ParseException {
        SimilarityCalculatorFactory factory = new SimilarityCalculatorFactory(params);
        // The choice depends only on mt. TVERSKY, DICE, SUBSTRUCTURE and SUPERSTRUCTURE all share
        // BinaryTversky and differ only in the weights set during parsing.
        if (factory.mt == MetricsType.EUCLIDEAN && factory.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryEuclidean(from, to);
        }
        else if (factory.mt == MetricsType.TANIMOTO && factory.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryTanimoto(from, to);
        }
        else if ((factory.mt == MetricsType.TVERSKY
                  || factory.mt == MetricsType.DICE
                  || factory.mt == MetricsType.SUBSTRUCTURE
                  || factory.mt == MetricsType.SUPERSTRUCTURE) && factory.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryTversky(factory.tverskyWeightForQuery, factory.tverskyWeightForTarget, from, to);
        }
        else if (factory.mt == MetricsType.NORMALIZED_EUCLIDEAN && factory.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryNormalizedEuclidean(from, to);
        }
        else {
            throw new UnsupportedOperationException("[BUG] If the param string is parsed the correct SimilarityCalculator object is returned. if do not ParseException is thrown. This point must not be reached at all. Sorry.");
        }
    }

    /**
     * Float.parseFloat needs a dot as the decimal mark, so "0,5" fails there. Under a default
     * locale that uses a decimal comma, it then parses as 0.5 through the fallback. The fallback
     * throws ParseException only if no number starts the text.
     */
    public static float parse(final String number) throws ParseException {
        try {
            return Float.parseFloat(number.trim());
        }
        catch (NumberFormatException nfe) {
            return (float) SimilarityCalculatorFactory.getNumberFormat().parse(number.trim()).doubleValue();
        }
    }

    /**
     * Writes the default locale name to standard error on every call. Grouping is turned off, so
     * in an English locale "1,000" is read only up to the comma, giving 1.
     */
    public static NumberFormat getNumberFormat() {
        System.err.println(Locale.getDefault().toString());
        NumberFormat nf = NumberFormat.getInstance(java.util.Locale.getDefault());
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        return nf;
    }
}
