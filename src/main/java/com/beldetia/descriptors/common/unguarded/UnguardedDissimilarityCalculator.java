package com.beldetia.descriptors.common.unguarded;

import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Computes the dissimilarity of two descriptors in their raw, unguarded form (e.g. bit vectors
 * packed into longs), without the checks of the guarded descriptor API; for bulk comparison.
 *
 * @param <T> the raw descriptor form
 */
@Beta
public interface UnguardedDissimilarityCalculator<T> extends Serializable {

    /** The dissimilarity of the target and the query. */
    double calculateDissimilarity(T target, T query);
}
