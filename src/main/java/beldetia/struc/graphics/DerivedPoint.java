package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A point whose location is computed from other objects (atoms, a parent shape) instead of being
 * stored. Setting its location (also by transforming it) has no effect unless a subclass maps it
 * to its sources, as the resize and bend handles do.
 */
abstract class DerivedPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    /**
     * Returns the current location in molecule coordinates, as a new object.
     */
    abstract DPoint3 computeLocation();

    @Override
    public DPoint3 getLocation() {
        // Recomputed on every call, so it always follows the sources.
        return computeLocation();
    }

    @Override
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = computeLocation();
        if (t != null) {
            // The point is transformed in place; computeLocation returns a new object, so the
            // sources stay unchanged.
            t.transform(p);
        }
        return p;
    }

    @Override
    public void getLocation(DPoint3 p, CTransform3D t) {
        // Fills the caller's point with the computed location.
        p.set(getLocation(t));
    }

    @Override
    public void setLocation(DPoint3 p, CTransform3D t) {
        // the location follows the sources, which are moved on their own
    }

    /**
     * Returns <code>p</code> given in the coordinates of <code>t</code> in molecule coordinates.
     */
    static DPoint3 untransform(DPoint3 p, CTransform3D t) {
        // Works on a copy, so the caller's point is unchanged.
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            // The inverse is built from a copy, so the caller's transform is not inverted.
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        return q;
    }
}
