/*
 * A linear potential -weight·x whose value falls as distance grows, so minimising it pushes atoms
 * apart.
 */
package beldetia.marvin.alignment;

/**
 * Linear potential which is expanding the molecule.
 * 
 */
class ExpandingPotential implements PotentialFunction {
    double weight;

    public ExpandingPotential(double weight) {
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        return -x * weight;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.EXPANDING;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOk(double x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double functionDerivateDividedByDist(double dist) {
        // The derivative of -weight·x is -weight, divided by the distance; weight 2 at distance 4
        // gives -0.5, and distances below 1E-6 throw instead of dividing.
        if (dist < 1E-6) {
            throw new UnsupportedOperationException("distance too small");
        } else {
            return -1 * weight / dist;
        }
    }
    
}
