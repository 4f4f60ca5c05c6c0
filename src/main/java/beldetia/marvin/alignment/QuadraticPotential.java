/*
 * Harmonic distance potential weight·(r0−x)². r0 and weight can be changed, tolerance is fixed at
 * construction, and isOk accepts distances within tolerance of r0.
 */
package beldetia.marvin.alignment;

class QuadraticPotential implements PotentialFunction {
    double weight;
    double r0;
    double tolerance;
    
    /**
     * Argument order is r0, then weight, then tolerance.
     */
    public QuadraticPotential(double r0, double weight, double tolerance) {
        this.r0 = r0;
        this.tolerance = tolerance;
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        double dx = r0 - x;
        return weight * dx * dx;
    }

    @Override
    public double functionDerivateDividedByDist(double x) {
        if (x < 1E-6) {
            throw new UnsupportedOperationException("Distance too small.");
        }
        double dx = r0 - x;
        // Derivative −2·weight·(r0−x), divided by x. Example: r0 2, weight 1, x 1 gives −2.
        return -weight * 2.0 * dx / x;
    }
    
    public void setR0(double r0) {
        this.r0 = r0;
    }
    
    public double getR0() {
        return r0;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public double getTolerance() {
        return tolerance;
    }

    @Override
    public boolean isOk(double dist) {
        // Strict test: with r0 2 and tolerance 0.5, distances 1.5 and 2.5 fail while 2.49 passes.
        return Math.abs(dist - r0) < tolerance;
    }
}
