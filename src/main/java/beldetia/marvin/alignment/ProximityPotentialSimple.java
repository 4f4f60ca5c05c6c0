/*
 * Cubic repulsion w·(r0−x)³ inside r0 and zero beyond it, with the matching derivative divided by
 * distance.
 */
package beldetia.marvin.alignment;

class ProximityPotentialSimple implements ProximityPotential {
    
    /**
     * r0 is 0.0 until setVanDerWaalsRadius, so until then every positive distance scores zero.
     */
    double r0, w;
    public ProximityPotentialSimple(double w) {
        this.w = w;
    }
    
    @Override
    public double functionValue(double x) {
        // Example: r0 3, w 2, x 2.5 gives 0.5³·2 = 0.25. x equal to r0 gives 0 as well.
        if (x > r0) {
            return 0.0;
        }
        double dx = r0 - x;
        return dx * dx * dx * w;
    }
    
    private double functionDerivate(double x) {
        if (x > r0) {
            return 0.0;
        }
        double dx = r0 - x;
        // Derivative −3·w·(r0−x)². With the numbers above it is −3·0.25·2 = −1.5.
        return -3.0 * dx * dx * w;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_SIMPLE;
    }

    @Override
    public double getWeight() {
        return w;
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
        // Distances below 1e-6 throw instead of dividing by a near-zero x.
        if (x < 1E-6) {
            throw new UnsupportedOperationException("Distance too small.");
        }
        return functionDerivate(x) / x;
    }
    
    @Override
    public void setVanDerWaalsRadius(double r0) {
        this.r0 = r0;
    }
}
