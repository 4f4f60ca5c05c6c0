/*
 * A correction term between two shape elements of one molecule, covering the union of their atoms,
 * whose value and integral are signed by member count and by a settable mmsign. update recomputes
 * the pair function and caches its signed integral and its derivative over distance, which the
 * Interaction accessors return. It also carries parallel arrays of possible types and their scales
 * for type lookup. Corrections that share any atom count as equal for disabling.
 */
package beldetia.marvin.alignment;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.BitSet;
import java.util.Iterator;

class ShapeElementCorrection extends ShapeElement implements Interaction {

    private final ShapeElement node1;
    private final ShapeElement node2;
    BitSet members;
    double signedIntegral = 0d;
    double derivateDivDist = 0d;
    double mmsign = 1d;
    private final double sign;
    double typeScales[];
    int possibleTypes[];

    ShapeElementCorrection(ShapeElement se1, ShapeElement se2) {
        super(PairFactory.create(se1, se2));
        // Both elements need the same molecule ID and neither may be a ring center; otherwise
        // IllegalArgumentException.
        Preconditions.checkArgument(se1.getMolID() == se2.getMolID());
        Preconditions.checkArgument(!(se1 instanceof ShapeElementRingCenter));
        Preconditions.checkArgument(!(se2 instanceof ShapeElementRingCenter));
        this.members = se1.markAtoms(new BitSet());
        final BitSet tmp = se2.markAtoms(new BitSet());
        members.or(tmp);
        // The two elements must cover at least two distinct atoms, so two elements on the same
        // single atom are rejected.
        Preconditions.checkArgument(members.cardinality() > 1);
        // even member count is subtracted, odd member count is added
        if ((members.cardinality() % 2) == 0) {
            sign = -1.0;
        } else {
            sign = 1.0;
        }
        this.node1 = se1;
        this.node2 = se2;
        // update is final, so this call from the constructor cannot reach subclass code.
        update();
    }

    @Override
    public double getDistSQ() {
        final ElementFnPair p = (ElementFnPair) elementFn;
        return p.getDistance() * p.getDistance();
    }

    @Override
    public final void update() {
        // Call after coordinates or mmsign change; getEnergy, integral and derivateDividedByDist
        // return only these cached values.
        final ElementFnPair p = (ElementFnPair) elementFn;
        p.update();
        derivateDivDist = p.getDerivateDividedByDist() * sign * mmsign;
        signedIntegral = p.integral() * sign * mmsign;
    }

    public void setPossibleTypes(int[] possibleTypes) {
        this.possibleTypes = possibleTypes;
    }

    public void setTypeScales(double[] typeScales) {
        this.typeScales = typeScales;
    }

    public void printTypes(NodeColor c) {
        for (int i = 0; i < typeScales.length; i++) {
            System.err.println(c.typeLabel(possibleTypes[i]) + " " + typeScales[i]);
        }
    }

    @Override
    public double getTypeScale(int type, NodeColor c) {
        // Linear search over possibleTypes. It needs setPossibleTypes and setTypeScales called
        // first with index-aligned arrays, and it throws when no entry has the same type.
        for (int i = 0; i < possibleTypes.length; i++) {
            if (c.isSameType(type, possibleTypes[i])) {
                return typeScales[i];
            }
        }
        throw new UnsupportedOperationException("type scale error");
    }

    @Override
    public String toString() {
        String s = "ShapeCorrection MolID: " + getMolID();
        if (members != null) {
            s += " members: " + members.toString();
        }
        return s;
    }

    public Iterator<Integer> getAtomSeqIterator() {
        return new AbstractIterator<Integer>() {

            int pos = -1;

            @Override
            protected Integer computeNext() {
                // Walks the set bits in ascending order, starting after the last returned index.
                final int value = members.nextSetBit(pos + 1);
                if (value < 0) {
                    return endOfData();
                }
                pos = value;
                return value;
            }
        };
    }

    @Override
    double getValue(double[] crd) {
        // Applies sign and mmsign on each call, unlike integral, which returns the cached value.
        return elementFn.getValue(crd) * sign * mmsign;
    }

    @Override
    public double getDist() {
        final ElementFnPair p = (ElementFnPair) elementFn;
        return p.getDistance();
    }

    @Override
    public double derivateDividedByDist() {
        return derivateDivDist;
    }

    @Override
    public double getEnergy() {
        return signedIntegral;
    }

    @Override
    public ShapeElement getNode1() {
        return node1;
    }

    @Override
    public ShapeElement getNode2() {
        return node2;
    }

    @Override
    public BitSet markAtoms(BitSet b) {
        b.clear();
        b.or(members);
        return b;
    }

    @Override
    public double integral() {
        return signedIntegral;
    }

    /**
     * The new sign reaches the cached values only at the next update.
     */
    public void setMmsign(double mmsign) {
        this.mmsign = mmsign;
    }

    @Override
    public boolean equalsForDisabling(ShapeElement al) {
        if (!(al instanceof ShapeElementCorrection)) {
            return false;
        }
        if (al.getMolID() != molID) {
            return false;
        }
        final ShapeElementCorrection other = (ShapeElementCorrection) al;
        //another multi-member element: overlapping atoms
        BitSet tmp = new BitSet();
        // markAtoms overwrites tmp, then and keeps only the atoms in both sets.
        other.markAtoms(tmp);
        tmp.and(members);
        return tmp.cardinality() > 0;
    }

    @Override
    int getMemberCount() {
        return members.cardinality();
    }
}
