package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Manhattan distance of bit vectors divided by their length.
 */
public class BinaryLongManhattanNormalized extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    private final int bitCount;

    /** @param bitCount the length of the compared vectors in bits */
    public BinaryLongManhattanNormalized(int bitCount) {
        this.bitCount = bitCount;
    }

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // The double cast avoids integer division, which would give 0 here. Example: 16 of 64 bits
        // differing give 0.25.
        return (targetOnly + queryOnly) / (double) bitCount;
    }
}
