package beldetia.marvin.alignment;

/**
 * Element centred on one atom. The final fields define equivalence and type.
 */
abstract class ShapeElementNode extends ShapeElement {

    /**
     * final members are part of the definition of equivalence and type.
     */
    final int atomSeq;
    /**
     * Not final, so an atomic element's type can change after construction.
     */
    int type;
    private final int originalAtomType;
    private final double vanDerWaalsRadius;

    ShapeElementNode(final int atomSeq, final int type, final int originalAtomType, final double vanDerWaalsRadius, ElementFn elementFn) {
        super(elementFn);
        this.atomSeq = atomSeq;
        this.type = type;
        this.originalAtomType = originalAtomType;
        this.vanDerWaalsRadius = vanDerWaalsRadius;
    }

    /**
     * A node always covers exactly one atom.
     */
    @Override
    int getMemberCount() {
        return 1;
    }

    public int getType() {
        return type;
    }

    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public int getFirstAtomSeq() {
        return atomSeq;
    }

    abstract boolean isSelected();

    /**
     * Single type with scale=1 for its own type.
     *
     * @param type
     * @param c
     * @return 1 if type is the same as this node's type, 0 otherwise
     */
    @Override
    public double getTypeScale(int type, NodeColor c) {
        if (c.isSameType(type, this.type)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }


}
