/*
 * Quadratic potential pinned at zero distance, weight·x², reported as QUADRATIC. isOk is true for
 * distances below tolerance.
 */
package beldetia.marvin.alignment;

class QuadraticPotentialZeroR0 implements PotentialFunction {
    double weight;
    double tolerance;

    /**
     * Arguments are weight then tolerance, unlike QuadraticPotential's r0-first order.
     */
    public QuadraticPotentialZeroR0(double weight, double tolerance) {
        this.tolerance = tolerance;
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        return weight * x * x;
    }

    /**
     * 2·weight·x divided by x is the constant 2·weight, so x = 0 needs no guard here.
     */
    @Override
    public double functionDerivateDividedByDist(double x) {
        // TODO: decide if vector must point to the same ccordinate origin in this case!
        return weight * 2.0;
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
        // Strict bound: tolerance 0.5 accepts 0.49 but not 0.5.
        return dist < tolerance;
    }
}
