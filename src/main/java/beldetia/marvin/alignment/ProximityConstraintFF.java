/*
 * Proximity constraint scored by a force field rather than a ProximityPotential. Energy and
 * gradient come from ffi, called with each node's getFirstAtomSeq(). isMatch always returns true.
 */
package beldetia.marvin.alignment;

class ProximityConstraintFF extends ProximityConstraint {

    ForceFieldInterface ffi;

    public ForceFieldInterface getFfi() {
        return ffi;
    }

    ProximityConstraintFF(ForceFieldInterface ffi) {
        // super(null) leaves pot null. setNode2 is overridden to keep the same-molecule checks but
        // skip the parent's radius setup on pot.
        super(null);
        this.ffi = ffi;
    }

    @Override
    public void setNode2(ShapeElementNode n2) {
        if (node1 == null) {
            throw new UnsupportedOperationException("set node1 first");
        }
        if (node1.getMolID() != n2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        node2 = n2;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    public double getEnergy() {
        calcDist();
        return ffi.longRangeEnergy(((ShapeElementNode) node1).getFirstAtomSeq(),
                ((ShapeElementNode) node2).getFirstAtomSeq());
    }

    @Override
    public double derivateDividedByDist() {
        calcDist();
        // The force-field gradient is negated and divided by dist, so a dist of 0 gives an
        // infinite or NaN result.
        return -ffi.longRangeGradient(((ShapeElementNode) node1).getFirstAtomSeq(),
                ((ShapeElementNode) node2).getFirstAtomSeq()) / dist;
    }

    @Override
    public PotentialType getPotentialType() {
        return PotentialType.FF;
    }
}
