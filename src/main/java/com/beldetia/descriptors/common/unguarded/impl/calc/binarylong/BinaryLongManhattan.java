package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Manhattan distance of bit vectors: the number of differing bits.
 */
public class BinaryLongManhattan extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // This is the Hamming distance: common bits and bits set in neither vector do not count.
        return targetOnly + queryOnly;
    }
}
