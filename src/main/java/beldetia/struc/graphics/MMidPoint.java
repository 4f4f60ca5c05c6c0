package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

/**
 * Handle at the middle of a polyline segment. Dragging it bends the segment into an arc through
 * the new location.
 */
public class MMidPoint extends DerivedPoint {
    private static final long serialVersionUID = 1L;

    private final MPolyline parent;
    private final int segment;

    /**
     * @param parent the polyline
     * @param segment index of the segment, which starts at the point of the same index
     */
    public MMidPoint(MPolyline parent, int segment) {
        this.parent = parent;
        this.segment = segment;
    }

    /**
     * Returns the polyline whose segment this handle bends.
     */
    public MPolyline getParentLine() {
        return parent;
    }

    @Override
    DPoint3 computeLocation() {
        // Computed again on every call, so the handle follows moved end points and arc angle
        // changes. A null transform gives molecule coordinates.
        return parent.getMidPointLocation(segment, null);
    }

    /**
     * Bends the segment so that it passes through <code>p</code>, given in the coordinates of
     * <code>t</code> (molecule coordinates if null).
     */
    @Override
    public void setLocation(DPoint3 p, CTransform3D t) {
        // The location is brought back into the coordinates of the points before the arc angle is
        // derived from it.
        parent.setMidPointLocation(segment, untransform(p, t));
    }

    @Override
    public boolean isChildOf(MObject o) {
        // Identity test: only the polyline that created this handle counts as its parent.
        return o == parent;
    }
}
