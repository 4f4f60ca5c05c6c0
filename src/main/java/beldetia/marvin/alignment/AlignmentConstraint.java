/*
 * Distance constraint between nodes of two different molecules, scored by a potential chosen from
 * a PotentialType. The status tags how the constraint was added. DISABLED_GAUSS zeroes both its
 * energy and its derivative, while every other status defers to Constraint.
 */
package beldetia.marvin.alignment;

class AlignmentConstraint extends Constraint {

    /**
     * Values for status; in this class only DISABLED_GAUSS changes behaviour.
     */
    public static final int MATCH_FOUND = 0;
    public static final int ADDED_BY_ORIENTATION = 1;
    public static final int ADDED_BY_USER = 2;
    public static final int ENABLED = 3;
    public static final int DISABLED_GAUSS = 4;


    /**
     * A DISABLED_GAUSS status turns off the energy and derivative of this constraint.
     */
    int status = ENABLED;


    public AlignmentConstraint(ShapeElementNode atom1, ShapeElementNode atom2, double weight, double tolerance, PotentialType pot) {
        super(atom1, atom2, null);
        // Nodes from the same molecule are rejected, so a constraint always links two molecules.
        if(atom1.getMolID() == atom2.getMolID()) {
            throw new IllegalArgumentException("MolIDs for alignment constraint cannot be equal: "+atom1.getMolID()+" "+atom2.getMolID());
        }
        changePot(weight, tolerance, pot);
    }


    /**
     * Replaces the potential function with one of the given type.
     *
     * @param weight
     * @param tolerance
     * @param potToUse
     */
    public final void changePot(double weight, double tolerance, PotentialType potToUse) {
        // A type other than these three leaves pot as it was. EXPANDING ignores the tolerance.
        if (potToUse == PotentialType.QUADRATIC) {
            pot = new QuadraticPotentialZeroR0(weight, tolerance);
        } else if (potToUse == PotentialType.HALF_BOWL) {
            pot = new ExternalHalfBowlPotential(weight, tolerance);
        } else if (potToUse == PotentialType.EXPANDING) {
            pot = new ExpandingPotential(weight);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "w: " + pot.getWeight()+" status:"+status;
    }

    @Override
    public double getEnergy() {
        if(status!= DISABLED_GAUSS ) {
            return super.getEnergy();
        }
        return 0;
    }

    @Override
    public double derivateDividedByDist() {
        if(status!= DISABLED_GAUSS ) {
            return super.derivateDividedByDist();
        }
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status=status;
    }

    public double getWeight() {
        return pot.getWeight();
    }

    @Override
    public double getWeightSqrt() {
        // The weight enters through the potential, which getWeight reads.
        return 1;
    }

}
