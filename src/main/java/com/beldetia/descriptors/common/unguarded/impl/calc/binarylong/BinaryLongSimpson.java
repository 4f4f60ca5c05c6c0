package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Simpson dissimilarity: 1 - common / the smaller bit count; 1 if either vector is empty.
 */
public class BinaryLongSimpson extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        int den = Math.min(targetOnly, queryOnly) + common;
        // den is 0 whenever either vector is empty. Example: targetOnly 2, queryOnly 5 and common
        // 3 give den 5 and 0.4.
        return den == 0 ? 1.0 : 1.0 - common / (double) den;
    }
}
