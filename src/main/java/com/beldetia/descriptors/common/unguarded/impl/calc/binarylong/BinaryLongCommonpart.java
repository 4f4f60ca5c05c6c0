package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Common part dissimilarity: the number of bits not set in both vectors.
 */
public class BinaryLongCommonpart extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    private final int bitCount;

    /** @param bitCount the length of the compared vectors in bits */
    public BinaryLongCommonpart(int bitCount) {
        this.bitCount = bitCount;
    }

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // Bits set in one vector only count as well. Example: 64 bits with 10 common give 54.
        return bitCount - common;
    }
}
