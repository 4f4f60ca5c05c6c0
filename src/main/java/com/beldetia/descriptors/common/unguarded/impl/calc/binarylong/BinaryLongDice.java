package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Dice dissimilarity: 1 - 2 common / (bits of target + bits of query); 1 for two empty vectors.
 */
public class BinaryLongDice extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        int den = targetOnly + queryOnly + 2 * common;
        // Example: targetOnly 2, queryOnly 4 and common 3 give den 12 and 1 - 6/12 = 0.5.
        return den == 0 ? 1.0 : 1.0 - 2 * common / (double) den;
    }
}
