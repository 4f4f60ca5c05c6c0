package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Euclidean distance of bit vectors normalized by the square root of their length.
 */
public class BinaryLongEuclideanNormalized extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    private final int bitCount;

    /** @param bitCount the length of the compared vectors in bits */
    public BinaryLongEuclideanNormalized(int bitCount) {
        this.bitCount = bitCount;
    }

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // The result lies in 0..1 when bitCount is the vector length. Example: 16 of 64 bits
        // differing give sqrt(0.25) = 0.5.
        return Math.sqrt((targetOnly + queryOnly) / (double) bitCount);
    }
}
