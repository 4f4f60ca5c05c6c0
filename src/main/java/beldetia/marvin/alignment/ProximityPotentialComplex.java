/*
 * Proximity potential that delegates value and derivative to a BowlFunction, built with weight 1.0
 * and 0.5, evaluated against r0.
 */
package beldetia.marvin.alignment;

class ProximityPotentialComplex implements ProximityPotential {

    BowlFunction bowl;
    /**
     * r0 stays 0.0 until setVanDerWaalsRadius. getTolerance returns r0, and isOk accepts only
     * distances strictly above it.
     */
    double r0;

    public ProximityPotentialComplex() {
        double weight = 1.0;
        this.bowl = new BowlFunction(weight, 0.5);
    }

    @Override
    public double functionValue(double x) {
        return bowl.function(x, r0, false);
    }

    @Override
    public PotentialType getType() {
        return PotentialType.PROX_COMPLEX;
    }

    @Override
    public double getWeight() {
        return 1.0;
    }

    @Override
    public double getTolerance() {
        return r0;
    }

    @Override
    public boolean isOk(double dist) {
        return dist > r0;
    }

    @Override
    public double functionDerivateDividedByDist(double dist) {
        // Divides by dist directly, so a dist of 0 yields infinity or NaN.
        return bowl.functionDeriv(dist, r0, false) / dist;
    }

    @Override
    public void setVanDerWaalsRadius(double r0) {
        this.r0 = r0;
    }
}
