package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * Numbered arrow assigning an atom of one structure to an atom of another, for example in a
 * merge. The orders of the assigners of a document run from 1 up.
 */
public class MAssigner extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Head length and width. */
    private static final double HEAD_LENGTH = 0.4;
    private static final double HEAD_WIDTH = 0.3;

    /**
     * New arrows start at 1, the first order of a document; renumbering after removal is left to
     * the document.
     */
    private int order = 1;

    /**
     * Creates an assigner arrow between two points.
     */
    public MAssigner(MPoint p1, MPoint p2) {
        super(p1, p2);
        setArrowLength(1, HEAD_LENGTH);
        setArrowWidth(1, HEAD_WIDTH);
    }

    @Override
    public MAssigner clone() {
        return (MAssigner) super.clone();
    }

    /**
     * Returns the number shown on the arrow.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int o) {
        // No range check: zero or negative orders are stored as given.
        order = o;
    }

    /**
     * An assigner stays bound to a removed atom: the document removes it together with the atom,
     * and the remaining assigners are renumbered.
     */
    @Override
    public void removeAtom(MolAtom a) {
    }
}
