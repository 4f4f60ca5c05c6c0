package com.beldetia.descriptors.common.unguarded;

import com.beldetia.descriptors.common.Descriptor;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * The raw form of descriptors for bulk comparison: how to get it from a descriptor and how to
 * compute the dissimilarity on it.
 *
 * @param <D> the descriptor type
 * @param <N> the raw form
 */
@Beta
public class UnguardedContext<D extends Descriptor, N extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UnguardedExtractor<D, N> extractor;
    private final UnguardedDissimilarityCalculator<N> comparator;

    public UnguardedContext(UnguardedExtractor<D, N> extractor, UnguardedDissimilarityCalculator<N> comparator) {
        this.extractor = extractor;
        this.comparator = comparator;
    }

    /**
     * The extractor of the raw form. Typed by the caller (for contexts known only by a wildcard);
     * the type must be the context's raw form type N.
     */
    @SuppressWarnings("unchecked")
    public <X extends Serializable> UnguardedExtractor<D, X> unguardedExtractor() {
        // The cast is unchecked because of erasure: asking for a type other than N raises no error
        // here, only a ClassCastException later, where the extractor's result is used as X.
        return (UnguardedExtractor<D, X>) extractor;
    }

    /**
     * The calculator on the raw form. Typed by the caller like {@link #unguardedExtractor()}.
     */
    @SuppressWarnings("unchecked")
    public <X extends Serializable> UnguardedDissimilarityCalculator<X> unguardedComparator() {
        // Unchecked in the same way: X must match N, or the calculator fails on its first call.
        return (UnguardedDissimilarityCalculator<X>) comparator;
    }
}
