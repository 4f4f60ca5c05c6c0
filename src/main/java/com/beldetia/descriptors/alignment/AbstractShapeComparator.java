package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.comparison.impl.SerializingComparisonContextFactory;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

/**
 * Abstract class implementing the default methods required by the ShapeComparator
 * interface. The subclass has to implement the compare method which gives back an class
 * implementing the ShapeComparisonResult interface.
 *
 * @param <T> type of shape descriptors accepted by this comparator
 */
@Beta
public abstract class AbstractShapeComparator<T extends ShapeDescriptor> implements ShapeComparator<T> {

    /**
     * All byte-array entry points deserialize through this generator, so both arrays must have
     * been written by a compatible generator.
     */
    private final DescriptorGenerator<T> generator;

    /**
     * Creates the AbstractShapeComparator from the DescriptorGenertor
     * @param generator the owner DescriptorGenerator
     */
    public AbstractShapeComparator(DescriptorGenerator<T> generator) {
        this.generator = generator;
    }

    /**
     * Compares the ShapeDescriptors created from the byte arrays
     * @param target The first set of shape information.
     * @param query  The second set of shape information accepts the same types as the first argument.
     * @return similarity value
     */
    @Override
    public double calculateSimilarity(byte[] target, byte[] query) {
        // The query is decoded before the target, and a malformed array fails here with the
        // generator's exception before any comparison runs.
        final T q = generator.fromByteArray(query);
        final T t = generator.fromByteArray(target);
        return this.calculateSimilarity(t, q);
    }

    /**
     * Compares the ShapeDescriptors created from the byte arrays
     * @param target The first set of shape information.
     * @param query  The second set of shape information accepts the same types as the first argument.
     * @return dissimilarity value
     */
    @Override
    public double calculateDissimilarity(byte[] target, byte[] query) {
        final T q = generator.fromByteArray(query);
        final T t = generator.fromByteArray(target);
        return this.calculateDissimilarity(t, q);
    }

    @Override
    public Optional<Double> getLowerBound() {
        // Every similarity produced by the subclasses is treated as non-negative, so zero is
        // reported as the lower bound.
        return Optional.of(new Double(0));
    }

    @Override
    public synchronized double calculateSimilarity(T target, T query) {
        return this.compare(target, query).getSimilarity();
    }

    @Override
    public double calculateDissimilarity(T target, T query) {
        return this.compare(target, query).getDissimilarity();
    }

    /**
     * a shape comparison happens, the details comes back in the ShapeComparisonResult
     * The optionally generated aligned molecules can be streamlined to an output writer for further processing.
     *
     * @param target The first set of shape information.
     * @param query  The second set of shape information accepts the same types as the first argument.
     * @return The result of the comparison
     */
    @Override
    public ShapeComparisonResult compare(byte[] target, byte[] query) {
        return this.compare(generator.fromByteArray(target), generator.fromByteArray(query));
    }

    @Override
    public UnguardedContext<T, byte[]> unguardedContext() {
        // A fresh serializing context is built on every call, pairing this comparator with the
        // owner generator.
        return new SerializingComparisonContextFactory<>(generator, this).defaultComparison().unguardedContext();
    }

    @Override
    public Object getGuardObject() {
        // The guard is delegated to the generator, so comparators sharing a generator share a
        // guard object.
        return generator.getGuardObject();
    }
}
