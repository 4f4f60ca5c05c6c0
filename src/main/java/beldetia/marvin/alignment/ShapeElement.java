/*
 * Base for shape elements: each wraps a density function, keeps a normal and an expanded ("big and
 * soft") version of it, and can swap between the two. Subclasses define membership, type scaling
 * and atom marking, while value and integral delegate to whichever function is current.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;

import java.util.BitSet;

abstract class ShapeElement {

    int molID = 0;
    private boolean centeringMember = false;
    ElementFn elementFn;
    ElementFn normal;
    ElementFn bigAndSoft;
    double[] crd; // cached elementFn.getCrd() for fast access

    ShapeElement(ElementFn elementFn) {
        this.elementFn = elementFn;
        this.normal = elementFn;
        this.bigAndSoft = elementFn.expand();
        this.crd = elementFn.getCrd();
    }

    public abstract boolean equalsForDisabling(ShapeElement n);

    abstract int getMemberCount();

    abstract double getTypeScale(int type, NodeColor c);

    abstract BitSet markAtoms(BitSet b);

    /**
     * Uses this element's current function center but the other element's crd, which is cached at
     * construction.
     */
    public double getDistSQ(final ShapeElement n) {
        return CoordinateCalculation.getDistSq(elementFn.getCrd(), n.crd);
    }

    public int getMolID() {
        return molID;
    }

    public void setMolID(int molID) {
        this.molID = molID;
    }

    public void setCenteringMember(boolean center) {
        centeringMember = center;
    }

    public boolean isCenteringMembers() {
        return centeringMember;
    }

    double integral() {
        return elementFn.integral();
    }

    double getValue(double[] crd) {
        return elementFn.getValue(crd);
    }

    /**
     * True switches to the expanded function made at construction, false back to the original one.
     */
    public void bigAndSoft(boolean b) {
        if (b) {
            elementFn = bigAndSoft;
        } else {
            elementFn = normal;
        }
    }

    public ElementFn getElementFn() {
        return elementFn;
    }
}
