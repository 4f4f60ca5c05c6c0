/*
 * Gaussian proximity potential weight·exp(−alpha·x²). alpha is derived from r0 and the weight
 * whenever the radius is set.
 */
package beldetia.marvin.alignment;

class ProximityPotentialGauss implements ProximityPotential {

    /**
     * alpha starts at 0, so before setVanDerWaalsRadius the value is the constant weight and the
     * derivative is 0.
     */
    double alpha = 0.0;
    double r0;
    double weight;
    final static double EXPONENT = 1.0 / 3.0;

    public ProximityPotentialGauss(double weight) {
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        return weight * Math.exp(-alpha * x * x);
    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_GAUSS;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        return r0;
    }

    @Override
    public boolean isOk(double x) {
        return x > r0;
    }

    @Override
    public double functionDerivateDividedByDist(double x) {
        // d/dx of the Gaussian is −2·alpha·x·f, so dividing by x cancels x and needs no zero
        // guard.
        return weight * -2.0 * alpha * Math.exp(-alpha * x * x);
    }

    @Override
    public void setVanDerWaalsRadius(double r0) {
        this.r0 = r0;
        // Example: weight 1 and r0 1 give lambda = (4π/3)^(2/3) ≈ 2.598, so alpha = π/2.598 ≈
        // 1.209.
        double lambda = 4.0 * Math.PI / 3.0 / weight;
        lambda *= lambda;
        lambda = Math.pow(lambda, EXPONENT);
        alpha = Math.PI / lambda / (r0 * r0);
    }
}
