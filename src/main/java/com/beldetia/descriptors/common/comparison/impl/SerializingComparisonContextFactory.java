package com.beldetia.descriptors.common.comparison.impl;

import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;
import com.beldetia.descriptors.metrics.MetricFactory;
import com.google.common.annotations.Beta;

/**
 * The comparison context of descriptors that have no raw vector form (e.g. 3D shapes): the raw
 * form is the serialized byte array, and the fast calculator reads both arrays back and compares
 * them with the given comparator. Only the one measure of that comparator is offered.
 *
 * @param <C> the comparator type
 * @param <D> the descriptor type
 */
@Beta
public class SerializingComparisonContextFactory<C extends DescriptorComparator<D>, D extends Descriptor>
        implements ComparisonContextFactory<C, D, byte[]> {

    private static final long serialVersionUID = 1L;

    private final DescriptorSerializer<D> serializer;
    private final C comparator;

    /**
     * @param serializer the serializer of the descriptors (gives their guard object)
     * @param comparator the comparator of the measure
     */
    public SerializingComparisonContextFactory(DescriptorSerializer<D> serializer, C comparator) {
        this.serializer = serializer;
        this.comparator = comparator;
    }

    @Override
    public ComparisonContext<C, D, byte[]> defaultComparison() {
        return new ComparisonContext<>(comparator, serializer,
            new UnguardedContext<>(new Extractor<D>(serializer), new Calculator<D>(comparator)));
    }

    @Override
    public Linenote<ComparisonContext<C, D, byte[]>> comparisonLinenote() {
        return new MetricFactory.ToLinenote<ComparisonContext<C, D, byte[]>>().apply(this);
    }

    /** Serializes descriptors of one serializer. */
    private static final class Extractor<D extends Descriptor> implements UnguardedExtractor<D, byte[]> {
        private static final long serialVersionUID = 1L;
        private final DescriptorSerializer<D> serializer;

        Extractor(DescriptorSerializer<D> serializer) {
            this.serializer = serializer;
        }

        @Override
        public byte[] apply(D descriptor) {
            Guarded.EnsureThat.compatible(this, "Descriptor", descriptor);
            return serializer.toByteArray(descriptor);
        }

        @Override
        public boolean extractorIsEqualWith(UnguardedExtractor<?, byte[]> other) {
            return other instanceof Extractor && ((Extractor<?>) other).serializer.serializerIsEqualWith(serializer);
        }

        @Override
        public Object getGuardObject() {
            return serializer.getGuardObject();
        }
    }

    /** The comparator's dissimilarity of two serialized descriptors. */
    private static final class Calculator<D extends Descriptor> implements UnguardedDissimilarityCalculator<byte[]> {
        private static final long serialVersionUID = 1L;
        private final DescriptorComparator<D> comparator;

        Calculator(DescriptorComparator<D> comparator) {
            this.comparator = comparator;
        }

        @Override
        public double calculateDissimilarity(byte[] target, byte[] query) {
            return comparator.calculateDissimilarity(target, query);
        }
    }
}
