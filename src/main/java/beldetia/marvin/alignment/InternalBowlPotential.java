/*
 * Bowl potential around the target distance dist0. The inherited bowl function is evaluated with
 * its center moved outward by 0.7 times the tolerance, on the side where x lies.
 */
package beldetia.marvin.alignment;

/**
 * Tal alaku potencial a dist0 tavolsag korul, tolerancia savval
 *
 */
class InternalBowlPotential extends BowlFunction implements PotentialFunction {
    
    public static final double INTERNAL_RADIUS_SCALE = 0.7d;
    
    double dist0;

    double tolerance;

    public InternalBowlPotential(double weight, double tolerance, double dist0) {
        super(weight, weight/2);
        
        this.dist0 = dist0;
        this.tolerance = tolerance;

    }

    @Override
    public double functionValue(double x) {
        boolean isIncrease; 
        double r0;
        // Example: dist0 = 2 and tolerance = 0.5 give r0 = 2.35 for x = 2.4 (increasing branch)
        // and r0 = 1.65 for x = 1.7; x equal to dist0 takes the lower branch.
        if(x > dist0) {
            isIncrease = true;
            r0 = dist0 + tolerance * INTERNAL_RADIUS_SCALE;
        } else {
            isIncrease = false;
            r0 = dist0 - tolerance * INTERNAL_RADIUS_SCALE;
        }
        return function(x, r0,isIncrease);
    }

    // gradiens kiszamolas
    private double getFunctionDerivate(double x) {
        boolean isIncrease; 
        double r0;
        // Chooses the branch by the same rule as functionValue, so value and derivative stay
        // consistent.
        if(x > dist0) {
            isIncrease = true;
            r0 = dist0 + tolerance * INTERNAL_RADIUS_SCALE;
        } else {
            isIncrease = false;
            r0 = dist0 - tolerance * INTERNAL_RADIUS_SCALE;
        }
        return functionDeriv(x, r0, isIncrease);
    }

    public double getDist0() {
        return dist0;
    }

    @Override
    public double getTolerance() {
        return tolerance;
    }

    @Override
    public boolean isOk(double x) {
        // Uses the full, strict tolerance, not the scaled bowl center.
        return Math.abs(x - dist0) < tolerance;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.BOWL;
    }

    @Override
    public double functionDerivateDividedByDist(double dist) {
        // Distances below 1e-6 throw instead of dividing by a near-zero value.
        if (dist < 1e-6) {
            throw new UnsupportedOperationException("distance too small");
        }
        
        return getFunctionDerivate(dist) / dist;
    }



}
