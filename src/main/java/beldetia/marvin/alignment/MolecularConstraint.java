package beldetia.marvin.alignment;

/**
 * A MolecularConstraint is a Constraint, but it can store only ShapeElementNodes,
 * which are in the same molecule
 */

class MolecularConstraint extends Constraint implements Matchable {
    
    /**
     * Node-less constraint; getMolID fails until node1 is set.
     */
    MolecularConstraint() {
        super(null, null, null); // for minmax...
    }
    
    MolecularConstraint(ShapeElementNode a1,
            ShapeElementNode a2,
            PotentialFunction pot) {
        super(a1, a2, pot);
        // Both nodes must belong to the same molecule; a constraint with either node null is not
        // checked.
        if(a1 != null && a2 != null) {
            if(a1.getMolID() != a2.getMolID()){
                throw new UnsupportedOperationException();
            }
        }
    }
    
    public int getMolID() {
        return node1.getMolID();
    }
    
    /**
     * Recomputes the distance from the current coordinates before testing it against the
     * potential.
     */
    public boolean isMatch() {
        calcDist();
        return pot.isOk(dist);
    }
    
}
