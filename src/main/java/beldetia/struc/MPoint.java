package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * A point object: a control point of another object, or a positioned object of its own.
 * Subclasses may compute the location (for example from atoms) by overriding
 * {@link #getLocation(DPoint3, CTransform3D)}.
 */
public class MPoint extends MObject {

    private static final long serialVersionUID = -5230957218606651846L;

    private DPoint3 location;
    private boolean pointed;

    /**
     * Creates a point at the origin.
     */
    public MPoint() {
        this(0, 0, 0);
    }

    public MPoint(double x, double y) {
        this(x, y, 0);
    }

    public MPoint(double x, double y, double z) {
        location = new DPoint3(x, y, z);
    }

    /**
     * Creates a point at a copy of p.
     */
    public MPoint(DPoint3 p) {
        // Copies the coordinates, so later changes to p do not move this point.
        this(p.x, p.y, p.z);
    }

    /**
     * Returns 1: the point is its own control point.
     */
    @Override
    public int getPointCount() {
        return 1;
    }

    /**
     * Returns this point.
     */
    @Override
    public MPoint getPoint(int i) {
        // Only index 0 is valid, matching the count of 1 from getPointCount().
        if (i != 0) {
            throw new IndexOutOfBoundsException("Point index " + i);
        }
        return this;
    }

    /**
     * Returns a copy of the location in model coordinates.
     */
    public DPoint3 getLocation() {
        return getLocation((CTransform3D) null);
    }

    /**
     * Returns the location transformed by t (a new object).
     */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = new DPoint3();
        getLocation(p, t);
        return p;
    }

    /**
     * Stores the location transformed by t (if not null) into p.
     */
    public void getLocation(DPoint3 p, CTransform3D t) {
        // Writes into the caller's p, so the stored location is never handed out and callers can
        // reuse one object.
        p.set(location);
        if (t != null) {
            t.transform(p);
        }
    }

    /**
     * Moves the point to p, which is given in the coordinate system of t (model coordinates if
     * t is null).
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // Works on a copy so the caller's p is not changed, and stores a new object rather than
        // the argument.
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            // Inverts a transform built from t, not t itself: p is in t's system, and the inverse
            // maps it back to model coordinates.
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        location = q;
    }

    /**
     * Sets whether the mouse pointer is on this point.
     */
    public void setPointed(boolean pointed) {
        this.pointed = pointed;
    }

    public boolean isPointed() {
        return pointed;
    }

    /**
     * Returns true: a point can be selected as a part of the object it belongs to.
     */
    @Override
    public boolean isInternalSelectable() {
        return true;
    }

    /**
     * Returns whether the point is located at the atom; a plain point refers to no atom.
     */
    @Override
    public boolean containsAtom(MolAtom a) {
        return false;
    }

    /**
     * A plain point refers to no atom, so there is nothing to remove.
     */
    @Override
    public void removeAtom(MolAtom a) {
    }

    /**
     * A plain point refers to no atom, so there is nothing to replace.
     */
    @Override
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
    }

    /**
     * A plain point refers to no atom, so it is not affected.
     */
    @Override
    public void connectToSgroupOfAtom(SuperatomSgroup sg, MolAtom a) {
    }

    /**
     * Moves the point; see {@link MObject#transform(CTransform3D, int, CTransform3D)}.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        // With lt, t is applied in lt's coordinate system: the point is mapped into it, moved, and
        // mapped back by setLocation. Example: if lt scales by 2 and t shifts x by 1, a point at
        // model x = 3 goes to 6, then 7, and is stored at 3.5.
        DPoint3 p = getLocation();
        if (lt != null) {
            lt.transform(p);
            t.transform(p);
            setLocation(p, lt);
        } else {
            t.transform(p);
            setLocation(p, null);
        }
    }

    @Override
    public void calcCenter(DPoint3 p, CTransform3D t) {
        getLocation(p, t);
    }

    @Override
    public double distanceFrom(double x, double y, CTransform3D t) {
        // Measured in the xy plane after t; z is ignored.
        DPoint3 q = getLocation(t);
        return Math.hypot(q.x - x, q.y - y);
    }

    /**
     * Returns the distance of the point from (x, y) in the xy plane of the model coordinates.
     */
    public double distanceFrom(double x, double y) {
        return distanceFrom(x, y, null);
    }

    /**
     * Returns a copy of this point with its own location.
     */
    @Override
    public MPoint clone() {
        MPoint p = (MPoint) super.clone();
        // Gives the copy its own location, so moving one point does not move the other.
        p.location = new DPoint3(location);
        return p;
    }

    @Override
    public String toString() {
        return "MPoint" + location;
    }
}
