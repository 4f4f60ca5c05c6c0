package com.beldetia.descriptors.common.comparison.impl;

import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.ComparisonResult;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorComparator;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.beldetia.descriptors.metrics.TverskyParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

/**
 * Comparison contexts of bit string descriptors for every binary metric; the raw form is the
 * bit string packed into longs.
 */
@Beta
public class BinaryLongComparisonContextFactory
        implements ComparisonContextFactory<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]>,
        BinaryVectorMetricFactory<ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]>> {

    private static final long serialVersionUID = 1L;

    private final int length;
    private final BinaryVectorDescriptorSerializer serializer;

    /**
     * @param length the number of bits of the descriptors
     * @param serializer the serializer of the descriptors (gives their guard object)
     */
    public BinaryLongComparisonContextFactory(int length, BinaryVectorDescriptorSerializer serializer) {
        this.length = length;
        this.serializer = serializer;
    }

    @Override
    public ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]> defaultComparison() {
        // Tanimoto is the default measure of bit string descriptors.
        return forBinaryMetrics(BinaryMetrics.BINARY_TANIMOTO);
    }

    @Override
    public ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]> forBinaryMetrics(
            BinaryMetrics metric) {
        return context(metric);
    }

    @Override
    public ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]> forTversky(
            TverskyParameters parameters) {
        return context(parameters);
    }

    /** Tversky with the target-only weight alpha and the query-only weight beta. */
    @Override
    public ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]> forTverskyCoefficients(
            double alpha, double beta) {
        return context(TverskyParameters.of(beta, alpha));
    }

    @Override
    public Linenote<ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]>> comparisonLinenote() {
        return new BinaryVectorMetricFactory.ToLinenote<ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>,
            BinaryVectorDescriptor, long[]>>().apply(this);
    }

    private ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]> context(
            BinaryVectorComparator metric) {
        // Each call makes a new comparator. Its guard is the serializer's, so the context's
        // compatibility check passes.
        Comparator c = new Comparator(metric, length, serializer);
        return new ComparisonContext<DescriptorComparator<BinaryVectorDescriptor>, BinaryVectorDescriptor, long[]>(
            c, serializer, c.unguardedContext());
    }

    /** Extracts the packed longs of the descriptors of one guard. */
    private static final class Extractor implements UnguardedExtractor<BinaryVectorDescriptor, long[]> {
        private static final long serialVersionUID = 1L;
        private final Object guard;

        Extractor(Object guard) {
            this.guard = guard;
        }

        @Override
        public long[] apply(BinaryVectorDescriptor descriptor) {
            // Descriptors of another generator are refused before their bits are handed out.
            Guarded.EnsureThat.compatible(this, "Descriptor", descriptor);
            return descriptor.toLongArray();
        }

        @Override
        public boolean extractorIsEqualWith(UnguardedExtractor<?, long[]> other) {
            // Equal by guard alone: two extractors of one generator take the same raw form.
            return other instanceof Extractor && ((Extractor) other).guard.equals(guard);
        }

        @Override
        public Object getGuardObject() {
            return guard;
        }
    }

    /** Compares bit strings by a binary metric of their bit counts. */
    private static final class Comparator implements DescriptorComparator<BinaryVectorDescriptor> {
        private static final long serialVersionUID = 1L;
        private final BinaryVectorComparator metric;
        private final int length;
        private final DescriptorSerializer<BinaryVectorDescriptor> serializer;

        Comparator(BinaryVectorComparator metric, int length, DescriptorSerializer<BinaryVectorDescriptor> serializer) {
            this.metric = metric;
            this.length = length;
            this.serializer = serializer;
        }

        /** The bits set in the target only, the query only and both. */
        private int[] counts(BinaryVectorDescriptor target, BinaryVectorDescriptor query) {
            // Both guard checks run before any bit is read. The loop takes its bound from the
            // target.
            Guarded.EnsureThat.compatible(this, "Target", target);
            Guarded.EnsureThat.compatible(this, "Query", query);
            long[] t = target.toLongArray();
            long[] q = query.toLongArray();
            // c[0] counts target-only bits, c[1] query-only bits, c[2] bits set in both. Bits set
            // in neither are not counted; the metric gets the length instead.
            int[] c = new int[3];
            for (int i = 0; i < t.length; i++) {
                // Example: with bit 0 first, target 1100 and query 1010 give one target-only, one
                // query-only and one shared bit.
                c[0] += Long.bitCount(t[i] & ~q[i]);
                c[1] += Long.bitCount(q[i] & ~t[i]);
                c[2] += Long.bitCount(t[i] & q[i]);
            }
            return c;
        }

        @Override
        public double calculateDissimilarity(BinaryVectorDescriptor target, BinaryVectorDescriptor query) {
            int[] c = counts(target, query);
            // The counts are passed in the order length, target only, query only, both.
            return metric.calculateBinaryVectorDissimilarity(length, c[0], c[1], c[2]);
        }

        @Override
        public double calculateSimilarity(BinaryVectorDescriptor target, BinaryVectorDescriptor query) {
            int[] c = counts(target, query);
            return metric.calculateBinaryVectorSimilarity(length, c[0], c[1], c[2]);
        }

        @Override
        public ComparisonResult compare(BinaryVectorDescriptor target, BinaryVectorDescriptor query) {
            // The counts are taken once, up front. Guard errors surface here rather than in the
            // getters, and both getters reuse the same counts.
            final int[] c = counts(target, query);
            return new ComparisonResult() {
                @Override
                public double getSimilarity() {
                    return metric.calculateBinaryVectorSimilarity(length, c[0], c[1], c[2]);
                }

                @Override
                public double getDissimilarity() {
                    return metric.calculateBinaryVectorDissimilarity(length, c[0], c[1], c[2]);
                }
            };
        }

        @Override
        public ComparisonResult compare(byte[] target, byte[] query) {
            // The serializer decodes the bytes, so arrays of the wrong size are refused there. The
            // decoded descriptors carry this comparator's guard.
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
            // The bounds of a binary metric depend on the bit count, so they are computed for this
            // length.
            return Optional.of(metric.getLowerBoundForBinaryVectors(length));
        }

        @Override
        public Optional<Double> getUpperBound() {
            return Optional.of(metric.getUpperBoundForBinaryVectors(length));
        }

        @Override
        public MetricMetadata getMetricMetadata() {
            return metric;
        }

        @Override
        public UnguardedContext<BinaryVectorDescriptor, long[]> unguardedContext() {
            // Each call builds a new context. The extractor takes this comparator's guard, so it
            // refuses the same descriptors the comparator refuses.
            return new UnguardedContext<>(new Extractor(getGuardObject()), metric.getUnguardedDissimilarityCalculator(length));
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
