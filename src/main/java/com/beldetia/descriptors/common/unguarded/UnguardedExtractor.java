package com.beldetia.descriptors.common.unguarded;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.Guarded;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Takes the raw form out of descriptors of one generator.
 *
 * @param <D> the descriptor type
 * @param <N> the raw form
 */
@Beta
public interface UnguardedExtractor<D extends Descriptor, N> extends Guarded, Serializable {

    /** The raw form of the descriptor. */
    N apply(D descriptor);

    /** Whether the other extractor gives the same raw form of the same descriptors. */
    boolean extractorIsEqualWith(UnguardedExtractor<?, N> other);
}
