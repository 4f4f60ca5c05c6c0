/*
 * Holds the two Tversky weights and computes the index on binary vectors from bit counts:
 * similarity is common / (coeffTarget * targetOnly + coeffQuery * queryOnly + common), and
 * dissimilarity is one minus that value. The metric-property flags follow from the weights rather
 * than being fixed. Instances are immutable and every constructor goes through Builder, whose
 * setters reject negative weights. The unguarded calculator for long-packed vectors is a
 * BinaryLongTversky made from the same weights.
 */
package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongTversky;
import com.google.common.annotations.Beta;

import java.io.Serializable;

@Description(shortName = "Tversky", name = "Tversky index", description = "Tversky index is a parametrizable metric which symmetry or other metric properties depends on the actual parameter values.")
@BuilderClass(builderClass = TverskyParameters.Builder.class)
@Beta
public class TverskyParameters implements MetricMetadata, BinaryVectorComparator, Serializable {

    private static final long serialVersionUID = 0L;

    private final double coeffTarget;
    private final double coeffQuery;


    protected TverskyParameters(Builder builder) {
        this.coeffTarget = builder.coeffTarget;
        this.coeffQuery = builder.coeffQuery;
    }

    public TverskyParameters() {
        this(new Builder());
    }

    /**
     * Takes the query weight first and the target weight second, and passes both through the
     * builder setters, so a negative value throws IllegalArgumentException.
     */
    public TverskyParameters(double coeffQuery, double coeffTarget) {
        this(new Builder().coeffQuery(coeffQuery).coeffTarget(coeffTarget));
    }


    @Override
    public boolean isSymmetric() {
        // Swapping target and query swaps targetOnly and queryOnly, so the result stays the same
        // only when both weights are equal.
        return coeffTarget == coeffQuery;
    }

    @Override
    public boolean isNonNegative() {
        return true;
    }

    @Override
    public boolean isDissimilarityZeroIFFEquals() {
        // A zero weight lets differing vectors score 0: with coeffTarget 0, targetOnly 3,
        // queryOnly 0 and common 2, the dissimilarity is 1 - 2/(0 + 0 + 2) = 0.
        return (coeffTarget > 0.0) && (coeffQuery > 0.0);
    }

    @Override
    public boolean isTriangeInequalityHolds() {
        // Only the case where both weights are 1, the Jaccard distance, is reported as satisfying
        // the triangle inequality.
        return (coeffTarget == 1.0) && (coeffQuery == 1.0);
    }

    @Override
    public boolean isMetricSpace() {
        return isSymmetric() && isNonNegative() && isDissimilarityZeroIFFEquals() && isTriangeInequalityHolds();
    }

    @Override
    public double calculateBinaryVectorDissimilarity(final int bitCount, final int targetOnly, final int queryOnly, final int common) {
        BinaryVectorComparator.Util.checkBitCounts(bitCount, targetOnly, queryOnly, common);
        // With no common bits, the dissimilarity is 1 even when every count is zero, which also
        // keeps a zero denominator out of the division.
        if (common == 0)
            return 1;
        // Example: weights 0.5 for target and 1 for query, with targetOnly 2, queryOnly 4 and
        // common 3, give 3/(1 + 4 + 3) = 0.375 similarity and 0.625 dissimilarity.
        return 1.0 - ((double) common) / (coeffTarget * targetOnly + coeffQuery * queryOnly + common);
    }

    @Override
    public double calculateBinaryVectorSimilarity(final int bitCount, final int targetOnly, final int queryOnly, final int common) {
        BinaryVectorComparator.Util.checkBitCounts(bitCount, targetOnly, queryOnly, common);
        if (common == 0)
            return 0;
        return ((double) common) / (coeffTarget * targetOnly + coeffQuery * queryOnly + common);
    }

    @Override
    public double getLowerBoundForBinaryVectors(final int bitCount) {
        return 0;
    }

    @Override
    public double getUpperBoundForBinaryVectors(final int bitCount) {
        // With nonnegative weights and counts the denominator is at least common, so both results
        // lie between 0 and 1 whatever the bit count.
        return 1;
    }

    public double getCoeffQuery() {
        return coeffQuery;
    }

    public double getCoeffTarget() {
        return coeffTarget;
    }


    public String toString() {
        return "Tversky (coeffTarget = " + coeffTarget + " coeffQuery = " + coeffQuery + ")";
    }

    @Override
    public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
        // Passes the weights in query-then-target order, the same order as the public two-argument
        // constructor.
        return new BinaryLongTversky(coeffQuery, coeffTarget);
    }

    public static TverskyParameters of(double coeffQuery, double coeffTarget) {
        return new TverskyParameters(coeffQuery, coeffTarget);
    }

    @Parametrized
    @Beta
    public static class Builder implements ParameterBuilder<TverskyParameters> {

        @Parameter(order = 1)
        @Description(shortName = "coeffT", name = "Target-only side coefficient (alpha)", description = "Coefficient of the target-only part dissimilarity penalty, usually denoted as alpha.")
        private double coeffTarget;

        @Parameter(order = 2)
        @Description(shortName = "coeffQ", name = "Query-only side coefficient (beta)", description = "Coefficient of the query-only part dissimilarity penalty, usually denoted as beta.")
        private double coeffQuery;


        /**
         * Both weights default to 1.0, which reduces the index to common / (targetOnly + queryOnly
         * + common).
         */
        public Builder() {
            this.coeffTarget = 1.0;
            this.coeffQuery = 1.0;
        }

        public Builder(double coeffQuery, double coeffTarget) {
            this.coeffTarget = coeffTarget;
            this.coeffQuery = coeffQuery;
        }

        /**
         * Copies an existing instance's weights, so a variant can be built by changing one of
         * them.
         */
        public Builder(TverskyParameters parameters) {
            this.coeffQuery = parameters.coeffQuery;
            this.coeffTarget = parameters.coeffTarget;
        }


        /**
         * Rejects negative weights; zero is accepted, though it clears the
         * isDissimilarityZeroIFFEquals flag.
         */
        public Builder coeffTarget(double coeffTarget) {
            if (coeffTarget < 0.0)
                throw new IllegalArgumentException("Target coefficient (" + coeffTarget + ") must be nonnegative.");

            this.coeffTarget = coeffTarget;
            return this;
        }


        public Builder coeffQuery(double coeffQuery) {
            if (coeffQuery < 0.0)
                throw new IllegalArgumentException("Query coefficient (" + coeffQuery + ") must be nonnegative.");

            this.coeffQuery = coeffQuery;
            return this;
        }

        @Override
        public TverskyParameters build() {
            return new TverskyParameters(this);
        }
    }
}
