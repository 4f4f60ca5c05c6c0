package com.beldetia.descriptors.common.comparison;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Everything one measure needs to compare descriptors: the comparator, the serializer of the
 * descriptors, and the raw form with its fast calculator. All three share one guard object.
 *
 * @param <C> the comparator type
 * @param <D> the descriptor type
 * @param <N> the raw (unguarded) form of the descriptors
 */
@Beta
public class ComparisonContext<C extends DescriptorComparator<D>, D extends Descriptor, N extends Serializable>
        implements Guarded, Serializable {

    private static final long serialVersionUID = 1L;

    private final C comparator;
    private final DescriptorSerializer<D> serializer;
    private final UnguardedContext<D, N> unguardedContext;

    /**
     * @throws IllegalArgumentException if the comparator and the serializer have different guards
     */
    public ComparisonContext(C comparator, DescriptorSerializer<D> serializer, UnguardedContext<D, N> unguardedContext) {
        // Fails before any field is set, so a context whose comparator and serializer belong to
        // different generators is never built.
        Guarded.EnsureThat.compatible(serializer, "Comparator", comparator);
        this.comparator = comparator;
        this.serializer = serializer;
        this.unguardedContext = unguardedContext;
    }

    public C descriptorComparator() {
        return comparator;
    }

    public DescriptorSerializer<D> descriptorSerializer() {
        return serializer;
    }

    public UnguardedContext<D, N> unguardedContext() {
        return unguardedContext;
    }

    @Override
    public Object getGuardObject() {
        // The serializer's guard. The constructor made sure the comparator's guard is equal to it.
        return serializer.getGuardObject();
    }
}
