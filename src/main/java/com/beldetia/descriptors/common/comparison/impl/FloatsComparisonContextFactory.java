package com.beldetia.descriptors.common.comparison.impl;

import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.descriptors.common.ComparisonResult;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.comparison.FloatVectorComparisonContextFactory;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.descriptors.metrics.FloatVectorComparator;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.beldetia.descriptors.metrics.TverskyParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

/**
 * Comparison contexts of real vector descriptors of a fixed length; the byte array forms go
 * through the given serializer.
 */
@Beta
public class FloatsComparisonContextFactory implements FloatVectorComparisonContextFactory {

    private static final long serialVersionUID = 1L;

    private final int length;
    private final DescriptorSerializer<FloatVectorDescriptor> serializer;
    private final FloatVectorMetrics defaultMetric;

    /**
     * @param length the length of the vectors
     * @param serializer the serializer of the descriptors (gives their guard object)
     * @param defaultMetric the metric of {@link #defaultComparison()}
     */
    @SuppressWarnings("unchecked")
    public FloatsComparisonContextFactory(int length, DescriptorSerializer serializer, FloatVectorMetrics defaultMetric) {
        this.length = length;
        // Stored unchecked, so the caller must pass a serializer of float vector descriptors.
        this.serializer = serializer;
        this.defaultMetric = defaultMetric;
    }

    @Override
    public ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]> defaultComparison() {
        // Unlike the binary factory, the default metric is chosen by whoever builds this factory.
        return forFloatMetrics(defaultMetric);
    }

    @Override
    public ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]> forFloatMetrics(
            FloatVectorMetrics metric) {
        return context(metric);
    }

    @Override
    public ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]> forTversky(
            TverskyParameters parameters) {
        // Tversky here works on histograms, not on bits, so it gets its own comparator.
        return context(new HistogramTversky(parameters));
    }

    @Override
    public ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]> forTverskyCoefficients(
            double alpha, double beta) {
        return forTversky(TverskyParameters.of(beta, alpha));
    }

    @Override
    public Linenote<ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]>> comparisonLinenote() {
        return new FloatVectorMetricFactory.ToLinenote<ComparisonContext<DescriptorComparator<FloatVectorDescriptor>,
            FloatVectorDescriptor, float[]>>().apply(this);
    }

    private ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]> context(
            FloatVectorComparator metric) {
        Comparator c = new Comparator(metric, length, serializer);
        // The context's compatibility check compares the comparator with the serializer it took
        // its guard from.
        return new ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]>(
            c, serializer, c.unguardedContext());
    }

    /** Tversky on histograms: 1 - c / (alpha (a - c) + beta (b - c) + c) with c the sum of minima. */
    private static final class HistogramTversky implements FloatVectorComparator, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final TverskyParameters p;

        HistogramTversky(TverskyParameters p) {
            this.p = p;
        }

        @Override
        public double calculateFloatVectorDissimilarity(float[] target, float[] query) {
            // Dissimilarity is 1 minus similarity, which matches the declared bounds of 0 and 1.
            return 1.0 - calculateFloatVectorSimilarity(target, query);
        }

        @Override
        public double calculateFloatVectorSimilarity(float[] target, float[] query) {
            // Checked before the loop, which reads query[i] for every index of the target.
            FloatVectorComparator.Util.checkVectors(target, query);
            // a and b are the target and query sums; c is the shared mass, the sum of the minima.
            // Example: target (2,0,1) and query (1,1,1) give a = 3, b = 3, c = 2. With both
            // weights 1, similarity is 2 / (1 + 1 + 2) = 0.5.
            double a = 0, b = 0, c = 0;
            for (int i = 0; i < target.length; i++) {
                a += target[i];
                b += query[i];
                c += Math.min(target[i], query[i]);
            }
            // With no overlap, similarity is 0 without dividing. This also covers two all-zero
            // vectors, whose dissimilarity is then 1.
            return c == 0 ? 0.0 : c / (p.getCoeffTarget() * (a - c) + p.getCoeffQuery() * (b - c) + c);
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            return 1.0;
        }

        @Override
        public boolean isSymmetric() {
            // The measure is only as symmetric as its weights; p decides it, as it does for the
            // properties below.
            return p.isSymmetric();
        }

        @Override
        public boolean isNonNegative() {
            return true;
        }

        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return p.isDissimilarityZeroIFFEquals();
        }

        @Override
        public boolean isTriangeInequalityHolds() {
            return p.isTriangeInequalityHolds();
        }

        @Override
        public boolean isMetricSpace() {
            return p.isMetricSpace();
        }

        @Override
        public String toString() {
            return p.toString();
        }
    }

    /** Takes the vectors of the descriptors of one guard. */
    private static final class Extractor implements UnguardedExtractor<FloatVectorDescriptor, float[]> {
        private static final long serialVersionUID = 1L;
        private final Object guard;

        Extractor(Object guard) {
            this.guard = guard;
        }

        @Override
        public float[] apply(FloatVectorDescriptor descriptor) {
            // Descriptors of another generator are refused before their vector is handed out.
            Guarded.EnsureThat.compatible(this, "Descriptor", descriptor);
            return descriptor.getFP();
        }

        @Override
        public boolean extractorIsEqualWith(UnguardedExtractor<?, float[]> other) {
            // Equal by guard alone: two extractors of one generator take the same raw form.
            return other instanceof Extractor && ((Extractor) other).guard.equals(guard);
        }

        @Override
        public Object getGuardObject() {
            return guard;
        }
    }

    /** The metric on raw vectors. */
    private static final class Calculator implements UnguardedDissimilarityCalculator<float[]> {
        private static final long serialVersionUID = 1L;
        private final FloatVectorComparator metric;

        Calculator(FloatVectorComparator metric) {
            this.metric = metric;
        }

        @Override
        public double calculateDissimilarity(float[] target, float[] query) {
            // Works on raw vectors, which carry no guard. The extractor is where the guard is
            // checked.
            return metric.calculateFloatVectorDissimilarity(target, query);
        }
    }

    /** Compares real vectors by a float vector metric. */
    private static final class Comparator implements DescriptorComparator<FloatVectorDescriptor> {
        private static final long serialVersionUID = 1L;
        private final FloatVectorComparator metric;
        private final int length;
        private final DescriptorSerializer<FloatVectorDescriptor> serializer;

        Comparator(FloatVectorComparator metric, int length, DescriptorSerializer<FloatVectorDescriptor> serializer) {
            this.metric = metric;
            this.length = length;
            this.serializer = serializer;
        }

        /**
         * The guard is checked first, then the length. The what argument names the side in either
         * message.
         */
        private float[] vector(String what, FloatVectorDescriptor d) {
            Guarded.EnsureThat.compatible(this, what, d);
            float[] v = d.getFP();
            // A vector of another length is refused here, before the metric sees it.
            if (v.length != length) {
                throw new IllegalArgumentException(what + " has " + v.length + " values instead of " + length);
            }
            return v;
        }

        @Override
        public double calculateDissimilarity(FloatVectorDescriptor target, FloatVectorDescriptor query) {
            return metric.calculateFloatVectorDissimilarity(vector("Target", target), vector("Query", query));
        }

        @Override
        public double calculateSimilarity(FloatVectorDescriptor target, FloatVectorDescriptor query) {
            return metric.calculateFloatVectorSimilarity(vector("Target", target), vector("Query", query));
        }

        @Override
        public ComparisonResult compare(final FloatVectorDescriptor target, final FloatVectorDescriptor query) {
            // Dissimilarity is computed now, so guard and length errors surface from compare
            // itself. Similarity is computed again on each getSimilarity call.
            final double d = calculateDissimilarity(target, query);
            return new ComparisonResult() {
                @Override
                public double getSimilarity() {
                    return calculateSimilarity(target, query);
                }

                @Override
                public double getDissimilarity() {
                    return d;
                }
            };
        }

        @Override
        public ComparisonResult compare(byte[] target, byte[] query) {
            // The serializer decodes the bytes, so the decoded descriptors carry its guard and
            // pass the guard check.
            return compare(serializer.fromByteArray(target), serializer.fromByteArray(query));
        }

        @Override
        public double calculateSimilarity(byte[] target, byte[] query) {
            return calculateSimilarity(serializer.fromByteArray(target), serializer.fromByteArray(query));
        }

        @Override
        public double calculateDissimilarity(byte[] target, byte[] query) {
            return calculateDissimilarity(serializer.fromByteArray(target), serializer.fromByteArray(query));
        }

        @Override
        public Optional<Double> getLowerBound() {
            // Float vector bounds take no length, unlike the binary ones.
            return Optional.of(metric.getLowerBoundForFloatVectors());
        }

        @Override
        public Optional<Double> getUpperBound() {
            return Optional.of(metric.getUpperBoundForFloatVectors());
        }

        @Override
        public MetricMetadata getMetricMetadata() {
            return metric;
        }

        @Override
        public UnguardedContext<FloatVectorDescriptor, float[]> unguardedContext() {
            // Each call builds a new context. The extractor shares this comparator's guard.
            return new UnguardedContext<>(new Extractor(getGuardObject()), new Calculator(metric));
        }

        @Override
        public Object getGuardObject() {
            // The comparator has no guard of its own. It uses the serializer's, so it matches
            // every descriptor that serializer decodes.
            return serializer.getGuardObject();
        }

        @Override
        public String toString() {
            return metric.toString();
        }
    }
}
