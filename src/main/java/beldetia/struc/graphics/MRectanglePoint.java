package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

/**
 * Resize handle of a rectangle: a corner (index 0 to 3, in the order of the rectangle points) or
 * the middle of an edge (index 4 to 7, edge <i>i</i>-4 runs from corner <i>i</i>-4 to the next
 * corner).
 */
public class MRectanglePoint extends DerivedPoint {
    /**
     * Both coordinates are computed from the parent corners on each call, so the handle keeps no
     * location of its own.
     */
    private static final long serialVersionUID = 1L;

    private final MRectangle parent;
    private final int index;

    public MRectanglePoint(MRectangle parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    public MRectangle getParentRect() {
        return parent;
    }

    @Override
    DPoint3 computeLocation() {
        if (index < 4) {
            return parent.getPoint(index).getLocation();
        }
        DPoint3 a = parent.getPoint(index - 4).getLocation();
        // For index 7 this gives 4 % 4 = 0, so the last edge runs from corner 3 back to corner 0.
        DPoint3 b = parent.getPoint((index - 3) % 4).getLocation();
        // Midpoint of the edge, e.g. corners (0,0,0) and (2,4,0) give (1,2,0).
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * Moves the handle to <code>p</code>, given in the coordinates of <code>t</code> (molecule
     * coordinates if null), resizing the rectangle.
     */
    @Override
    public void setLocation(DPoint3 p, CTransform3D t) {
        // The rectangle gets the point converted out of the coordinates of t.
        parent.moveHandle(index, untransform(p, t));
    }

    @Override
    public boolean isChildOf(MObject o) {
        // A handle is a child only of its own rectangle.
        return o == parent;
    }
}
