package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Tanimoto dissimilarity: 1 - common / union; 1 for two empty vectors.
 */
public class BinaryLongTanimoto extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        int den = targetOnly + queryOnly + common;
        // Example: targetOnly 2, queryOnly 5 and common 3 give den 10 and 1 - 0.3 = 0.7.
        return den == 0 ? 1.0 : 1.0 - common / (double) den;
    }
}
