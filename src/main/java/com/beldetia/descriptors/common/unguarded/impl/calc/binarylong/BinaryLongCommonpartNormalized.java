package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Normalized common part dissimilarity: 1 - common / length.
 */
public class BinaryLongCommonpartNormalized extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    private final int bitCount;

    /** @param bitCount the length of the compared vectors in bits */
    public BinaryLongCommonpartNormalized(int bitCount) {
        this.bitCount = bitCount;
    }

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // bitCount should be the real vector length to keep the result in 0..1. Example: 1024 bits
        // with 256 common give 0.75.
        return 1.0 - common / (double) bitCount;
    }
}
