package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

/**
 * Abstract base of the objects of a {@link MDocument}: the molecule wrappers and the graphical
 * objects (arrows, text boxes, brackets...). An object is defined by its control points
 * ({@link MPoint}s); the default implementations of the geometric methods work on them.
 * Coordinates given "in t" are the model coordinates transformed by the transform t (a null
 * transform means the model coordinates themselves).
 */
public abstract class MObject implements Cloneable, Serializable {

    /**
     * Keep this fixed so that objects serialized earlier can still be read.
     */
    private static final long serialVersionUID = -1817096536719542302L;

    private Color color;
    private Color background;
    private boolean selected;

    /**
     * Returns the number of control points.
     */
    public abstract int getPointCount();

    /**
     * Returns the i-th control point.
     */
    public abstract MPoint getPoint(int i);

    /**
     * Returns the number of points that can be pointed at (picked) with the mouse. By default
     * these are the control points.
     */
    public int getPointRefCount() {
        return getPointCount();
    }

    /**
     * Returns the i-th point that can be pointed at. Subclasses may compute extra points (such as
     * midpoints) from the view transform t.
     */
    public MPoint getPointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    /**
     * Returns the colour, or null for the default colour.
     */
    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    /**
     * Returns the colour of the outline, by default the colour of the object.
     */
    public Color getLineColor() {
        return getColor();
    }

    /**
     * Sets the colour of the outline; by default that is the colour of the object.
     */
    public void setLineColor(Color c) {
        // By default this changes the colour of the whole object, not only the outline.
        setColor(c);
    }

    /**
     * Returns whether the object has nothing to show: by default, whether it has no points.
     */
    public boolean isEmpty() {
        return getPointCount() == 0;
    }

    /**
     * Returns the fill colour, or null if the object is not filled.
     */
    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    /**
     * Returns whether the object can be moved on its own, for example by dragging.
     */
    public boolean isTransformable() {
        return true;
    }

    /**
     * Returns whether the object is a part of another document object (such as a point of a
     * polyline) that can be selected on its own.
     */
    public boolean isInternalSelectable() {
        return false;
    }

    /**
     * Called when the object is added to a document or a selection document. The default does
     * nothing; objects that depend on their document override it.
     */
    public void addNotify(MDocument doc) {
    }

    /**
     * Returns whether this object is one of the (pointable) points of o.
     */
    public boolean isChildOf(MObject o) {
        // An object is never its own child, even if it lists itself among its points.
        if (o == this) {
            return false;
        }
        for (int i = 0; i < o.getPointRefCount(); ++i) {
            // A null transform asks for the points in model coordinates. Points computed from a
            // view transform may differ from those computed here.
            if (o.getPointRef(i, null) == this) {
                return true;
            }
        }
        // Control points are checked too, in case a subclass leaves some of them out of the
        // pointable points.
        for (int i = 0; i < o.getPointCount(); ++i) {
            if (o.getPoint(i) == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the document object that has this object as a part, or this object itself if it is
     * not a part of any other object of the document.
     */
    public MObject getContainerMObject(MDocument doc) {
        List<MObject> list = doc.getAllObjects();
        // Only the first container in document order is returned, even if several objects contain
        // this one.
        for (MObject o : list) {
            if (o != this && isChildOf(o)) {
                return o;
            }
        }
        return this;
    }

    /**
     * Returns whether the object refers to the atom, by default whether one of its points does.
     */
    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < getPointCount(); ++i) {
            if (getPoint(i).containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the references to the atom, by default from the points.
     */
    public void removeAtom(MolAtom a) {
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).removeAtom(a);
        }
    }

    /**
     * Replaces the references to an atom by references to another one, by default in the
     * points.
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).replaceAtom(oldAtom, newAtom);
        }
    }

    /**
     * Called when the atom a, which this object refers to, has become a member of the
     * abbreviated group sg; by default passed on to the points.
     */
    public void connectToSgroupOfAtom(SuperatomSgroup sg, MolAtom a) {
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).connectToSgroupOfAtom(sg, a);
        }
    }

    /**
     * Transforms the object by moving its control points.
     * @param t the transformation
     * @param opts transformation options, passed on to the points (1 when the object is
     *             dragged with the mouse)
     * @param lt if not null, t is given in the coordinate system of lt, so the model
     *           coordinates are transformed by lt<sup>-1</sup> t lt
     */
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            boolean done = false;
            // A point may be listed several times, for example as both the first and last point of
            // a closed shape. It is moved only once, because moving it at each occurrence would
            // apply t repeatedly. The search is quadratic in the point count.
            for (int j = 0; j < i && !done; ++j) {
                done = getPoint(j) == p;
            }
            if (!done) {
                p.transform(t, opts, lt);
            }
        }
    }

    /**
     * Stores the center of the bounding box of the points (in t) into p.
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        double[] r = emptyRect();
        updateBoundingRect(r, t);
        // With no points the rectangle stays inverted (min greater than max). The center is then
        // the origin, and the division by the point count below is never reached.
        if (r[0] > r[2]) {
            p.x = 0;
            p.y = 0;
            p.z = 0;
            return;
        }
        double z = 0;
        DPoint3 q = new DPoint3();
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).getLocation(q, t);
            z += q.z;
        }
        // The x and y are the center of the box, for example {0, 0, 4, 2} gives (2, 1).
        p.x = (r[0] + r[2]) / 2;
        p.y = (r[1] + r[3]) / 2;
        // The z is the mean depth of the points, not the center of the box. Depths 0, 0 and 3 give
        // 1, whereas the box center would give 1.5.
        p.z = z / getPointCount();
    }

    /**
     * Returns the distance of (x, y) from the object in the xy plane of the coordinate system
     * t, by default the distance from the nearest point (Double.MAX_VALUE if there is none).
     */
    public double distanceFrom(double x, double y, CTransform3D t) {
        // This stays Double.MAX_VALUE when there are no points.
        double d = Double.MAX_VALUE;
        DPoint3 q = new DPoint3();
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).getLocation(q, t);
            d = Math.min(d, Math.hypot(q.x - x, q.y - y));
        }
        return d;
    }

    /**
     * Returns whether p (in t) is inside the object in the xy plane, by default inside the
     * bounding box of the points.
     */
    public boolean containsPoint(DPoint3 p, CTransform3D t) {
        double[] r = emptyRect();
        updateBoundingRect(r, t);
        // With no points the rectangle stays inverted, so this is always false.
        return p.x >= r[0] && p.x <= r[2] && p.y >= r[1] && p.y <= r[3];
    }

    /**
     * Widens the rectangle r = {xmin, ymin, xmax, ymax} so that it contains the object
     * transformed by t.
     */
    public void updateBoundingRect(double[] r, CTransform3D t) {
        DPoint3 q = new DPoint3();
        for (int i = 0; i < getPointCount(); ++i) {
            getPoint(i).getLocation(q, t);
            // The rectangle is only widened, so the caller must initialize it, for example with
            // emptyRect().
            r[0] = Math.min(r[0], q.x);
            r[1] = Math.min(r[1], q.y);
            r[2] = Math.max(r[2], q.x);
            r[3] = Math.max(r[3], q.y);
        }
    }

    /**
     * Returns a shallow copy; subclasses copy their points and other mutable fields.
     */
    @Override
    public MObject clone() {
        try {
            return (MObject) super.clone();
        } catch (CloneNotSupportedException ex) {
            // This cannot be reached, because the class implements Cloneable.
            throw new AssertionError(ex);
        }
    }

    private static double[] emptyRect() {
        // The starting rectangle is inverted, so the first point sets both the minimum and the
        // maximum bounds.
        return new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
            -Double.MAX_VALUE};
    }
}
