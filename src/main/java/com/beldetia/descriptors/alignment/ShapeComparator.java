package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.google.common.annotations.Beta;

/**
 * Compares shape descriptors by aligning the shapes in 3D; the result also holds the aligned
 * structures. The raw (unguarded) form of a shape is its serialized byte array.
 *
 * @param <T> type of shape descriptors accepted by this comparator
 */
@Beta
public interface ShapeComparator<T extends ShapeDescriptor> extends DescriptorComparator<T> {

    @Override
    ShapeComparisonResult compare(T target, T query);

    /**
     * The raw form is the serialized byte array, so shapes are compared without first being read
     * into descriptors.
     */
    @Override
    ShapeComparisonResult compare(byte[] target, byte[] query);

    @Override
    UnguardedContext<T, byte[]> unguardedContext();
}
