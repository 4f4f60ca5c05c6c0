package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Euclidean distance of bit vectors: the square root of the number of differing bits.
 */
public class BinaryLongEuclidean extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // Common bits do not count. Example: 9 differing bits give 3.0.
        return Math.sqrt(targetOnly + queryOnly);
    }
}
