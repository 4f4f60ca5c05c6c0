/*
 * Proximity constraint between two shape nodes of the same molecule. Its potential's radius is the
 * sum of both nodes' van der Waals radii, set when node2 is attached.
 */
package beldetia.marvin.alignment;

class ProximityConstraint extends Constraint<ProximityPotential> implements Matchable {

    ProximityConstraint(ProximityPotential pot) {
        super(null, null, pot);
    }

    public void setNode1(ShapeElementNode n1) {
        this.node1 = n1;
    }

    /**
     * setNode1 must run first, and a node with a different molecule ID throws. Example: radii 1.5
     * and 1.7 give r0 = 3.2.
     */
    public void setNode2(ShapeElementNode n2) {
        if (node1 == null) {
            throw new UnsupportedOperationException("set node1 first");
        }
        if (node1.getMolID() != n2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = n2;
        double r0 = ((ShapeElementNode) node1).getVanDerWaalsRadius();
        r0 += ((ShapeElementNode) node2).getVanDerWaalsRadius();
        pot.setVanDerWaalsRadius(r0);
    }

    public int getMolID() {
        return node1.getMolID();
    }

    @Override
    public boolean isMatch() {
        // Calls calcDist before passing dist to the potential's isOk test.
        calcDist();
        return pot.isOk(dist);
    }
}
