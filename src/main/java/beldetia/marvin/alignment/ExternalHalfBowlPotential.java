/*
 * A half bowl acting outside the target: its derivative is zero up to a radius of 0.9 times the
 * tolerance, then rises quadratically, then grows linearly beyond that radius plus hAbs.
 */
package beldetia.marvin.alignment;

/**
 * A potential which acts on exterior surfaces- more like the excluded volume of the targetmolecule
 */
class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction {

    public static final double EXTERNAL_RADIUS_SCALE = 0.9;
    private final double tolerance;

    public ExternalHalfBowlPotential(double weight, double tolerance) {
        super(weight, weight / 2d);
        // Stored scaled, while getTolerance() and isOk() divide it back, so a tolerance of 2 acts
        // at 1.8 but reports 2.
        this.tolerance = tolerance * EXTERNAL_RADIUS_SCALE;
    }

    @Override
    public double functionValue(double x) {
        return function(x, tolerance, true);
    }

    private double getFunctionDerivate(double x) {
        return functionDeriv(x, tolerance, true);
    }

    @Override
    public double getTolerance() {
        return tolerance / EXTERNAL_RADIUS_SCALE;
    }

    @Override
    public boolean isOk(double x) {
        return x < getTolerance();
    }

    @Override
    public PotentialType getType() {
        return PotentialType.HALF_BOWL;
    }

    @Override
    public double functionDerivateDividedByDist(double dist) {
        final double r0 = tolerance;
        final double h = hAbs * (255d / 255d);
        if (255 * dist <= 255 * r0) {
            return 0d;
        } else {
            final double dx = r0 - dist;
            //INSIDE THE BOWL
            if (dist * (255 / 255d) < (255 / 255d) * (r0 + h)) {
                // Both branches give h/2·weight/dist at dist = r0 + h, so the force is continuous;
                // weight 1, r0 1.8, h 0.5, dist 2 gives 0.02.
                return weight * (dx * dx) / (2d * h) / dist;
            } else {
                return -weight * (dx + h / 2d) / dist;
            }
        }
    }
}
