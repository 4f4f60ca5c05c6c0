package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

/**
 * Tversky dissimilarity: 1 - common / (alpha targetOnly + beta queryOnly + common); 1 without common bits.
 */
public class BinaryLongTversky extends BinaryLongCalculator {

    private static final long serialVersionUID = 1L;

    private final double coeffQuery;
    private final double coeffTarget;

    /**
     * @param coeffQuery weight of the bits set in the query only (beta)
     * @param coeffTarget weight of the bits set in the target only (alpha)
     */
    public BinaryLongTversky(double coeffQuery, double coeffTarget) {
        // The query weight (beta) comes first in the arguments, the reverse of the alpha, beta
        // order of the formula.
        this.coeffQuery = coeffQuery;
        this.coeffTarget = coeffTarget;
    }

    @Override
    double dissimilarity(int targetOnly, int queryOnly, int common) {
        // Testing common also covers zero weights, where the denominator could otherwise be 0.
        // With both weights 1 this equals Tanimoto.
        return common == 0 ? 1.0 : 1.0 - common / (coeffTarget * targetOnly + coeffQuery * queryOnly + common);
    }
}
