package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Petke dissimilarity: 1 - common / the larger bit count; 1 for two empty vectors.
 */
public class BinaryLongPetke extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        int den = Math.max(targetOnly, queryOnly) + common;
        // Example: targetOnly 2, queryOnly 5 and common 3 give den 8 and 1 - 3/8 = 0.625.
        return den == 0 ? 1.0 : 1.0 - common / (double) den;
    }
}
