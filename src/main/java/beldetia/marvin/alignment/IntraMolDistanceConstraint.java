/*
 * Distance constraint between two points of one molecule, identified by ids p1ID and p2ID. Its
 * nodes are bound later through tryToMap and cleared by reset. When disabledByRing is set, both
 * energy and derivative are 0.
 */
package beldetia.marvin.alignment;

class IntraMolDistanceConstraint extends MolecularConstraint {
    private final int p1ID;

    private final int p2ID;

    boolean disabledByRing = false;
        

    public IntraMolDistanceConstraint(int p1ID, int p2ID, PotentialFunction pot) {
        // Nodes start null and are assigned by tryToMap.
        super(null, null, pot);

        this.p1ID = p1ID;
        this.p2ID = p2ID;
    }
    
    public int getP1ID() {
        return p1ID;
    }
    
    public int getP2ID() {
        return p2ID;
    }
    
    @Override
    public String toString() {
        return super.toString() + " Tolerance: "+ getTolerance() + " Disabled:" + disabledByRing;
    }


    public double getMSDComponent() {
        // The target distance is taken from quadratic or bowl potentials; any other potential
        // keeps 0. Example: distance 2.5 with dist0 2.0 gives 0.25.
        double dist0 = 0;
        if (pot instanceof QuadraticPotential) {
            QuadraticPotential q = (QuadraticPotential) pot;
            dist0 = q.getR0();
        }
        if (pot instanceof InternalBowlPotential) {
            InternalBowlPotential b = (InternalBowlPotential) pot;
            dist0 = b.getDist0();
        }
        calcDist();
        double x = dist - dist0;
        return x * x;

    }
        
    public boolean couldFind(int id1, int id2) {
        // Matches the id pair in either order.
        return (id1==p1ID && id2==p2ID) || (id2==p1ID && id1==p2ID);
    }
    
    public boolean tryToMap(ShapeElementNode aa, int pID) 
        throws AlignmentException {
        
        // p1ID is tested first, so if both ids are equal only node1 is ever set. The molecule ids
        // are compared only once both nodes are present.
        if (pID == p1ID) {
            node1 = aa;
            if (node2 != null) {
                if (node2.getMolID() != node1.getMolID()) {
                    throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
                }
            }
            return true;
        } else if (pID == p2ID) {
            node2 = aa;
            if (node1 != null) {
                if (node2.getMolID() != node1.getMolID()) {
                    throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
                }
            }
            return true;
        }
        return false;
    }

    public double getTolerance() {
        return pot.getTolerance();
    }
    
    @Override
    public double getEnergy() {
        if (disabledByRing) {
            return 0;
        }
        return super.getEnergy();
    }
    
    @Override
    public double derivateDividedByDist() {
        if (disabledByRing) {
            return 0;
        }
        return super.derivateDividedByDist(); 
    }

    public void setDisabledByRing(boolean disabledByRing) {
        this.disabledByRing = disabledByRing;
    }
    
    
    
    public boolean isDisabledByRing() {
        return disabledByRing;
    }
    
    /**
     * Both nodes are cleared before update.
     */
    public void reset() {
        node1 = null;
        node2 = null;
        update();        
    }
   
}
