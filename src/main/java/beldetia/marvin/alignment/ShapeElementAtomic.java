/*
 * A shape element for a single atom, identified by molecule ID and atom sequence number, with a
 * mutable type and flags for selection and for exclusion from constraints.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class ShapeElementAtomic extends ShapeElementNode {

    private static final long serialVersionUID = 1L;
    private boolean selected = false;
    private boolean disabledForConstraints = false;

    ShapeElementAtomic(final int atomSeq, final int type, final int originalAtomType, final double vanDerWaalsRadius,
            final ElementFn elementFn, final boolean enabledForConstraints) {
        super(atomSeq, type, originalAtomType, vanDerWaalsRadius, elementFn);
        // Stored inverted: true from the caller means not disabled.
        this.disabledForConstraints = !enabledForConstraints;
    }

    @Override
    public String toString() {
        return "AtomicShapeElement MolID: " + molID + " members: " + atomSeq + " type: " + type;
    }

    /**
     * An overload, not an override of Object.equals: it matches only another atomic element of the
     * same molecule with the same atom sequence, ignoring type.
     */
    boolean equals(ShapeElement al) {
        if (!(al instanceof ShapeElementAtomic)) {
            return false;
        }
        if (al.getMolID() != molID) {
            return false;
        }
        final ShapeElementAtomic other = (ShapeElementAtomic) al;
        return atomSeq == other.atomSeq;
    }

    @Override
    BitSet markAtoms(BitSet b) {
        // Clears the given set so that it holds only this atom's bit.
        b.clear();
        b.set(getFirstAtomSeq(), true);
        return b;
    }

    @Override
    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equalsForDisabling(ShapeElement n) {
        return equals(n);
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDisabledForConstraints() {
        return disabledForConstraints;
    }
}
