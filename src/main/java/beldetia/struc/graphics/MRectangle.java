package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A closed four-point shape, normally a rectangle. The corners are ordered top left, top right,
 * bottom right, bottom left (y grows upwards in molecule coordinates). Its point references are
 * {@link MRectanglePoint} resize handles.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Option bit: the shape is kept flat, facing the viewer. */
    public static final int TOPT_2D = 1;

    /** Transformation center: a flat shape keeps its middle where the view maps it. */
    public static final int TCENTER_MIDDLE = 4;

    private int tOption;
    private int tCenter;
    private transient MRectanglePoint[] handles;

    /**
     * Creates a rectangle with all corners at the origin.
     */
    public MRectangle() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0));
    }

    /**
     * Creates an axis-parallel rectangle from two opposite corners.
     */
    public MRectangle(MPoint topLeft, MPoint bottomRight) {
        // Set before the corners, so the shape has four segments and containsPoint() tests its
        // inside.
        setFlags(CLOSED);
        setCorners(topLeft, bottomRight);
    }

    @Override
    public MRectangle clone() {
        MRectangle r = (MRectangle) super.clone();
        // Handles of the original refer to the original, so the copy builds its own.
        r.handles = null;
        return r;
    }

    /**
     * Sets the corners of an axis-parallel rectangle from two opposite corners, given in any
     * order.
     */
    public void setCorners(MPoint p1, MPoint p2) {
        DPoint3 a = p1.getLocation();
        DPoint3 b = p2.getLocation();
        double xmin = Math.min(a.x, b.x), xmax = Math.max(a.x, b.x);
        double ymin = Math.min(a.y, b.y), ymax = Math.max(a.y, b.y);
        double z = (a.z + b.z) / 2;
        // The top has the larger y because y grows upwards. Example: corners (0,0) and (2,1) give
        // (0,1), (2,1), (2,0), (0,0). z is the mean of the two z values.
        setPoints(new MPoint[] {new MPoint(xmin, ymax, z), new MPoint(xmax, ymax, z), new MPoint(xmax, ymin, z),
                new MPoint(xmin, ymin, z)});
    }

    @Override
    public void setPoints(MPoint[] p) {
        super.setPoints(p);
        // Handles are reset together with the midpoints of the superclass.
        handles = null;
    }

    /**
     * Returns the option bits; {@link #TOPT_2D} keeps the shape flat.
     */
    public int getTOption() {
        return tOption;
    }

    public void setTOption(int opt) {
        tOption = opt;
    }

    /**
     * Returns the transformation center: the corner (0 to 3) that a flat shape
     * ({@link #TOPT_2D}) keeps where the view transform maps it, or {@link #TCENTER_MIDDLE}.
     */
    public int getTCenter() {
        return tCenter;
    }

    public void setTCenter(int c) {
        tCenter = c;
    }

    @Override
    public int getPointRefCount() {
        // Always eight handles, whatever the number of points: corners 0 to 3, then edges 4 top, 5
        // right, 6 bottom and 7 left.
        return 8;
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        if (handles == null) {
            // An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
            handles = new MRectanglePoint[8];
        }
        if (handles[i] == null) {
            handles[i] = new MRectanglePoint(this, i);
        }
        return handles[i];
    }

    /**
     * Moves resize handle <code>i</code> (see {@link MRectanglePoint}) to <code>q</code>: the
     * dragged corner or edge moves, the opposite one stays, the edge directions are kept.
     */
    void moveHandle(int i, DPoint3 q) {
        DPoint3 p0 = getPoint(0).getLocation();
        DPoint3 p1 = getPoint(1).getLocation();
        DPoint3 p3 = getPoint(3).getLocation();
        // The edge directions come from corners 0 to 1 and 0 to 3. If two corners coincide, the
        // axes are used instead. ev points to -y because corner 3 lies below corner 0.
        DPoint3 eu = unit(p0, p1, new DPoint3(1, 0, 0));
        DPoint3 ev = unit(p0, p3, new DPoint3(0, -1, 0));
        // Coordinates along the edges, measured from corner 0: left and top are 0, and right and
        // bottom are the width and height.
        double left = 0, right = dot(p0, p1, eu), top = 0, bottom = dot(p0, p3, ev);
        double qa = dot(p0, q, eu), qb = dot(p0, q, ev);
        // A corner handle moves its two edges, and an edge handle moves only that edge. Example:
        // from (0,1), (2,1), (2,0), (0,0), moving handle 5 to x = 3 gives (0,1), (3,1), (3,0),
        // (0,0).
        if (i == 0 || i == 3 || i == 7) {
            left = qa;
        }
        if (i == 1 || i == 2 || i == 5) {
            right = qa;
        }
        if (i == 0 || i == 1 || i == 4) {
            top = qb;
        }
        if (i == 2 || i == 3 || i == 6) {
            bottom = qb;
        }
        // The corners are built in the same top left, top right, bottom right, bottom left order.
        double[][] ab = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        MPoint[] np = new MPoint[4];
        for (int k = 0; k < 4; k++) {
            np[k] = new MPoint(p0.x + ab[k][0] * eu.x + ab[k][1] * ev.x, p0.y + ab[k][0] * eu.y + ab[k][1] * ev.y,
                    p0.z + ab[k][0] * eu.z + ab[k][1] * ev.z);
        }
        setPoints(np);
    }

    private static DPoint3 unit(DPoint3 a, DPoint3 b, DPoint3 def) {
        double d = a.distance(b);
        return d == 0 ? def : new DPoint3((b.x - a.x) / d, (b.y - a.y) / d, (b.z - a.z) / d);
    }

    private static double dot(DPoint3 o, DPoint3 p, DPoint3 e) {
        return (p.x - o.x) * e.x + (p.y - o.y) * e.y + (p.z - o.z) * e.z;
    }

    /**
     * Tells whether the atom lies inside the shape, in the xy plane.
     */
    @Override
    public boolean containsAtom(MolAtom a) {
        DPoint3 p = a.getLocation();
        // The test is done in the xy plane with untransformed coordinates. It finds nothing if
        // CLOSED has been cleared.
        return containsPoint(p, null);
    }

    /**
     * Returns the transform the shape is drawn with. If the shape is kept flat
     * ({@link #TOPT_2D}) and <code>t</code> rotates in 3D, the rotation is dropped: the result
     * only scales (keeping a mirroring of the y axis) and maps the transformation center
     * ({@link #getTCenter()}) where <code>t</code> maps it.
     * @param t the view transform
     * @param keepScale whether the scale of <code>t</code> is kept; if false the result does not
     *            scale
     */
    public CTransform3D convertTransform(CTransform3D t, boolean keepScale) {
        // Returns t itself when the shape is not kept flat or t does not rotate in 3D.
        if ((tOption & TOPT_2D) == 0 || !t.is3d()) {
            return t;
        }
        double s = keepScale ? Math.abs(t.getScale()) : 1;
        // A negative 2D determinant means t mirrors, so y is flipped to keep the mirroring.
        double sy = t.determinant2D() < 0 ? -s : s;
        CTransform3D r = new CTransform3D();
        r.m00 = s;
        r.m11 = sy;
        r.m22 = s;
        DPoint3 p = transformationCenter();
        DPoint3 q = new DPoint3(p);
        t.transform(q);
        // The translation makes r map the center where t does. Example: s = 2, center (1,1,0) and
        // t mapping it to (5,3,0) give a translation of (3,1,0).
        r.setTranslation(q.x - s * p.x, q.y - sy * p.y, q.z - s * p.z);
        return r;
    }

    private DPoint3 transformationCenter() {
        // Corner indices 0 to 3 pick a corner. Any other value, including TCENTER_MIDDLE, uses the
        // mean of all points, which for a rectangle is its middle.
        if (tCenter >= 0 && tCenter < getPointCount()) {
            return getPoint(tCenter).getLocation();
        }
        DPoint3 c = new DPoint3(0, 0, 0);
        int n = getPointCount();
        for (int i = 0; i < n; ++i) {
            DPoint3 p = getPoint(i).getLocation();
            c.x += p.x / n;
            c.y += p.y / n;
            c.z += p.z / n;
        }
        return c;
    }
}
