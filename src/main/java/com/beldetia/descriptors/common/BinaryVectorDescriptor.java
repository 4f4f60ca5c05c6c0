package com.beldetia.descriptors.common;

import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;

/**
 * A descriptor that is a bit string (binary fingerprint) of a fixed length.
 */
@Description(shortName = "Binary vector", name = "Binary vector descriptor",
    description = "Bit string of a fixed length, e.g. a hashed or a structural key fingerprint.")
@Beta
public interface BinaryVectorDescriptor extends Descriptor {

    /** The number of bits. */
    int getLength();

    /** Whether bit i is set (bit 0 is the first bit of the fingerprint). */
    boolean get(int i);

    /** The number of bits set. */
    int getBitCount();

    /**
     * The bits packed into longs: bit i of the fingerprint is bit (i % 64) of word i / 64; a
     * new array on each call.
     */
    long[] toLongArray();
}
