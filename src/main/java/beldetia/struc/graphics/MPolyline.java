package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A line through a sequence of points. A two-point line may be bent into a circular arc and may
 * have arrow heads and skipped (not drawn) lengths at its ends; a closed line (flag
 * {@link #CLOSED}) joins its last point to the first one. End index 0 is the start of the line and
 * 1 its end.
 */
public class MPolyline extends MObject implements MDocumentCloneable {
    private static final long serialVersionUID = 1L;

    /** Flag of a closed polyline. */
    public static final int CLOSED = 1;

    /** Default line thickness. */
    public static final double DEFAULT_THICKNESS = 0.1;

    /** Number of straight pieces an arc is divided into for hit testing and bounds. */
    private static final int ARC_SEGMENTS = 24;

    protected MPoint[] points;
    private int flags;
    private double thickness = DEFAULT_THICKNESS;
    private Color lineColor;
    private double arcAngle;
    /**
     * Index 0 is the start of the line and 1 its end. clone() and copyProperties() copy these
     * arrays so that two lines never share them.
     */
    private int[] arrowFlags = new int[2];
    private double[] arrowLength = new double[2];
    private double[] arrowWidth = new double[2];
    private double[] skip = new double[2];
    /**
     * Built lazily by getPointRef(). Dropped when the points change and on clone, because each
     * handle refers to its own line and segment.
     */
    private transient MMidPoint[] midPoints;

    /**
     * Creates a line without points.
     */
    public MPolyline() {
        points = new MPoint[0];
    }

    /**
     * Creates a line between two points.
     */
    public MPolyline(MPoint p1, MPoint p2) {
        points = new MPoint[] {p1, p2};
    }

    /**
     * Creates a line with the points and properties of <code>l</code> and one more point.
     */
    public MPolyline(MPolyline l, MPoint p) {
        points = new MPoint[l.points.length + 1];
        System.arraycopy(l.points, 0, points, 0, l.points.length);
        points[l.points.length] = p;
        // The properties are written into this new line; the points were set above.
        l.copyProperties(this);
    }

    /**
     * Copies the drawing properties (not the points) of this line to <code>l</code>.
     */
    public void copyProperties(MPolyline l) {
        l.flags = flags;
        l.thickness = thickness;
        l.lineColor = lineColor;
        l.setBackground(getBackground());
        l.arcAngle = arcAngle;
        l.arrowFlags = arrowFlags.clone();
        l.arrowLength = arrowLength.clone();
        l.arrowWidth = arrowWidth.clone();
        l.skip = skip.clone();
        l.setColor(getColor());
    }

    @Override
    public MPolyline clone() {
        MPolyline l = (MPolyline) super.clone();
        l.points = new MPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            // Each point is cloned so that moving a point of the copy does not move the original.
            l.points[i] = points[i].clone();
        }
        l.arrowFlags = arrowFlags.clone();
        l.arrowLength = arrowLength.clone();
        l.arrowWidth = arrowWidth.clone();
        l.skip = skip.clone();
        // The cached handles refer to the original line, so the copy starts without them.
        l.midPoints = null;
        return l;
    }

    @Override
    public int getPointCount() {
        return points.length;
    }

    @Override
    public MPoint getPoint(int i) {
        return points[i];
    }

    /**
     * Returns the points of the line; the array is the one the line holds.
     */
    public MPoint[] getPoints() {
        // Changes made through the returned array reach this line directly.
        return points;
    }

    /**
     * Replaces the points of the line.
     */
    public void setPoints(MPoint[] p) {
        points = p;
        // The segment count may change, so the handles are rebuilt on demand.
        midPoints = null;
    }

    /**
     * The point references are the points of the line followed by the midpoints of its segments,
     * which bend the line when dragged.
     */
    @Override
    public int getPointRefCount() {
        return points.length + getSegmentCount();
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        if (i < points.length) {
            return points[i];
        }
        // The count also changes when CLOSED is toggled. Example: 3 points have 2 segments open
        // and 3 closed.
        if (midPoints == null || midPoints.length != getSegmentCount()) {
            midPoints = new MMidPoint[getSegmentCount()];
        }
        // k is the segment index. An i of points.length + segment count or more throws.
        int k = i - points.length;
        if (midPoints[k] == null) {
            midPoints[k] = new MMidPoint(this, k);
        }
        return midPoints[k];
    }

    private int getSegmentCount() {
        if (points.length < 2) {
            return 0;
        }
        // A closed line adds the segment from the last point back to the first. With fewer than
        // two points there is no segment, even when closed.
        return (flags & CLOSED) != 0 ? points.length : points.length - 1;
    }

    /**
     * Returns the flags; {@link #CLOSED} marks a closed line.
     */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    /**
     * Returns the line color, the object color if none was set.
     */
    @Override
    public Color getLineColor() {
        return lineColor != null ? lineColor : getColor();
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    /**
     * Tells whether the inside is filled, that is the line is closed.
     */
    public boolean hasFace() {
        return (flags & CLOSED) != 0;
    }

    /**
     * Tells whether the line itself is drawn.
     */
    public boolean hasOutline() {
        return thickness > 0;
    }

    /**
     * Returns the central angle of the arc in degrees, 0 for a straight line. A positive angle
     * bends the line to the right of its direction.
     */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Tells whether the line has an arrow head at either end.
     */
    public boolean isArrow() {
        // An end counts as an arrow if it has a length or any style flag.
        return arrowLength[0] != 0 || arrowLength[1] != 0 || arrowFlags[0] != 0 || arrowFlags[1] != 0;
    }

    /**
     * Returns the head style bits of end <code>i</code>: 1 mirrored, 2 and 4 half heads, higher
     * bits special arrow kinds.
     */
    public int getArrowFlags(int i) {
        return arrowFlags[i];
    }

    public void setArrowFlags(int i, int f) {
        arrowFlags[i] = f;
    }

    /**
     * Returns the length of the head at end <code>i</code>, 0 for no head.
     */
    public double getArrowLength(int i) {
        return arrowLength[i];
    }

    public void setArrowLength(int i, double l) {
        arrowLength[i] = l;
    }

    public double getArrowWidth(int i) {
        return arrowWidth[i];
    }

    public void setArrowWidth(int i, double w) {
        arrowWidth[i] = w;
    }

    /**
     * Returns the length left out at end <code>i</code>, for example to keep off an atom label.
     */
    public double getSkip(int i) {
        return skip[i];
    }

    public void setSkip(int i, double s) {
        skip[i] = s;
    }

    /**
     * Returns the radius of the arc of the first segment after transforming its end points with
     * <code>t</code> (none if null); infinite for a straight line.
     */
    public double getArcRadius(CTransform3D t) {
        // Only the first two points are used, so the line needs at least two points.
        return getArcRadius(location(points[0], t), location(points[1], t), arcAngle);
    }

    /**
     * Returns the radius of the circular arc from <code>p1</code> to <code>p2</code> with the
     * central angle <code>angle</code> in degrees; infinite for a zero angle.
     */
    public static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        // angle * PI / 360 is half the angle in radians, and chord = 2r sin(angle/2). Example:
        // chord 2 and angle 180 give r = 1. The sign of the angle does not change the radius.
        double s = Math.abs(Math.sin(angle * Math.PI / 360));
        return s == 0 ? Double.POSITIVE_INFINITY : 0.5 * p1.distance2D(p2) / s;
    }

    /**
     * Returns the center of the circular arc from <code>p1</code> to <code>p2</code> with the
     * central angle <code>angle</code> in degrees, in the xy plane. Turning <code>p1</code> about
     * the center by the angle (counterclockwise for positive angles) gives <code>p2</code>. For a
     * zero angle the chord midpoint is returned.
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        DPoint3 c = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        // Example: p1 (0,0), p2 (2,0) and angle 90 give t = 1 and f = 0.5, so the center is (1,1).
        // Turning (0,0) 90 degrees counterclockwise about it gives (2,0).
        double t = Math.tan(angle * Math.PI / 360);
        if (t == 0) {
            return c;
        }
        // from the chord midpoint along the left normal by half the chord over tan(angle/2)
        double f = 0.5 / t;
        c.x -= f * (p2.y - p1.y);
        c.y += f * (p2.x - p1.x);
        return c;
    }

    /**
     * Returns the midpoint of segment <code>i</code>, on the arc if the line is bent, transformed
     * with <code>t</code> if not null.
     */
    public DPoint3 getMidPointLocation(int i, CTransform3D t) {
        DPoint3 p1 = points[i].getLocation();
        // The modulo makes the closing segment of a closed line end at point 0.
        DPoint3 p2 = points[(i + 1) % points.length].getLocation();
        DPoint3 m;
        if (arcAngle == 0) {
            m = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        } else {
            // Turning p1 by half the angle lands on the middle of the arc. In the example above
            // this gives (1, -0.414), to the right of the direction from p1 to p2.
            m = rotate(getArcCenter(p1, p2, arcAngle), p1, arcAngle / 2);
            // rotate() keeps the z of p1, so z is set to the chord middle.
            m.z = (p1.z + p2.z) / 2;
        }
        if (t != null) {
            t.transform(m);
        }
        return m;
    }

    /**
     * Bends segment <code>i</code> so that the arc passes through <code>p</code>, given in the
     * same coordinates as the points. A point on the chord straightens the line.
     */
    public void setMidPointLocation(int i, DPoint3 p) {
        DPoint3 p1 = points[i].getLocation();
        DPoint3 p2 = points[(i + 1) % points.length].getLocation();
        double cx = p2.x - p1.x, cy = p2.y - p1.y;
        double c2 = cx * cx + cy * cy;
        // With both ends at the same xy position there is no chord, and the angle stays unchanged.
        if (c2 == 0) {
            return;
        }
        // signed distance of p to the right of the chord; the sagitta h gives the angle
        // through tan(angle/4) = 2h/c
        double h = ((p.x - p1.x) * cy - (p.y - p1.y) * cx) / Math.sqrt(c2);
        // arcAngle is shared by all segments, so this bends every segment of the line. Example:
        // the chord from (0,0) to (2,0) and p = (1,-0.414) give h = 0.414 and an angle of 4 * 22.5
        // = 90. The result is always between -360 and 360.
        arcAngle = 4 * Math.atan(2 * h / Math.sqrt(c2)) * 180 / Math.PI;
    }

    private static DPoint3 rotate(DPoint3 center, DPoint3 p, double angle) {
        double a = angle * Math.PI / 180;
        double dx = p.x - center.x, dy = p.y - center.y;
        return new DPoint3(center.x + dx * Math.cos(a) - dy * Math.sin(a),
                center.y + dx * Math.sin(a) + dy * Math.cos(a), p.z);
    }

    /**
     * Returns the points of the drawn line, with arcs sampled, transformed with <code>t</code>.
     */
    DPoint3[] getOutline(CTransform3D t) {
        int n = getSegmentCount();
        if (n == 0) {
            // With fewer than two points the outline is just the points themselves, either none or
            // one.
            DPoint3[] r = new DPoint3[points.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = location(points[i], t);
            }
            return r;
        }
        // A straight segment needs only its start point; an arc is sampled in ARC_SEGMENTS pieces.
        int per = arcAngle == 0 ? 1 : ARC_SEGMENTS;
        // Each segment gives its start samples, and the end point is added once. Example: two
        // points bent give 25 points; a closed straight square gives 5, the last one equal to
        // point 0.
        DPoint3[] r = new DPoint3[n * per + 1];
        int k = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 p1 = points[i].getLocation();
            DPoint3 p2 = points[(i + 1) % points.length].getLocation();
            DPoint3 c = per > 1 ? getArcCenter(p1, p2, arcAngle) : null;
            for (int j = 0; j < per; j++) {
                DPoint3 q = c == null ? p1 : rotate(c, p1, arcAngle * j / per);
                if (c != null) {
                    // rotate() keeps the z of p1, so z is interpolated linearly along the arc.
                    q.z = p1.z + (p2.z - p1.z) * j / per;
                }
                if (t != null) {
                    t.transform(q);
                }
                r[k++] = q;
            }
            if (i == n - 1) {
                r[k++] = location(points[(i + 1) % points.length], t);
            }
        }
        return r;
    }

    /**
     * Returns the distance of the screen point (x, y) from the drawn line transformed with
     * <code>t</code>.
     */
    @Override
    public double distanceFrom(double x, double y, CTransform3D t) {
        DPoint3[] q = getOutline(t);
        // An empty outline skips both branches and yields Double.MAX_VALUE, so it is never the
        // nearest object.
        if (q.length == 1) {
            return Math.hypot(q[0].x - x, q[0].y - y);
        }
        double d = Double.MAX_VALUE;
        for (int i = 1; i < q.length; i++) {
            d = Math.min(d, segmentDistance(q[i - 1], q[i], x, y));
        }
        return d;
    }

    /**
     * Returns the location of <code>p</code> transformed with <code>t</code>, untransformed if
     * <code>t</code> is null.
     */
    static DPoint3 location(MPoint p, CTransform3D t) {
        return t == null ? p.getLocation() : p.getLocation(t);
    }

    static double segmentDistance(DPoint3 a, DPoint3 b, double x, double y) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double l2 = dx * dx + dy * dy;
        // u is the clamped projection onto the segment. A zero-length segment gives the distance
        // to a.
        double u = l2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / l2;
        u = Math.max(0, Math.min(1, u));
        return Math.hypot(a.x + u * dx - x, a.y + u * dy - y);
    }

    /**
     * Tells whether the point lies inside the closed line after transforming it with
     * <code>t</code>; an open line contains no point.
     */
    @Override
    public boolean containsPoint(DPoint3 p, CTransform3D t) {
        if ((flags & CLOSED) == 0) {
            return false;
        }
        DPoint3[] q = getOutline(t);
        boolean in = false;
        // Even-odd rule along a ray to the right, with j trailing i. The y test guarantees q[j].y
        // != q[i].y, so the division is never by zero.
        for (int i = 0, j = q.length - 1; i < q.length; j = i++) {
            if ((q[i].y > p.y) != (q[j].y > p.y)
                    && p.x < (q[j].x - q[i].x) * (p.y - q[i].y) / (q[j].y - q[i].y) + q[i].x) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Widens the rectangle {xmin, ymin, xmax, ymax} to hold the drawn line transformed with
     * <code>t</code>.
     */
    @Override
    public void updateBoundingRect(double[] r, CTransform3D t) {
        // Only widens r, so r must start out as the current bounds or as an empty rectangle. An
        // empty outline leaves r unchanged.
        for (DPoint3 p : getOutline(t)) {
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.max(r[2], p.x);
            r[3] = Math.max(r[3], p.y);
        }
    }

    /**
     * Moves the points; points bound to atoms follow their atoms instead.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        for (MPoint p : points) {
            p.transform(t, opts, lt);
        }
    }

    /**
     * Puts all points into the z = 0 plane.
     */
    public void transformTo2D() {
        for (MPoint p : points) {
            DPoint3 q = p.getLocation();
            q.z = 0;
            p.setLocation(q, null);
        }
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        for (MPoint p : points) {
            if (p.containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches the line from an atom being removed: its points at the atom keep the current
     * location of the atom.
     */
    @Override
    public void removeAtom(MolAtom a) {
        for (int i = 0; i < points.length; i++) {
            // Only a point on exactly one atom is replaced by a free point. A point on an atom set
            // of several atoms, or a point of another kind, is left as it is.
            if (points[i].containsAtom(a) && points[i] instanceof MAtomSetPoint
                    && ((MAtomSetPoint) points[i]).getAtoms().length == 1) {
                points[i] = new MPoint(points[i].getLocation());
            }
        }
    }

    /**
     * Moves the points bound to atoms of <code>oldDoc</code> over to the corresponding atoms of
     * its copy <code>newDoc</code>.
     */
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        Map<MolAtom, MolAtom> map = atomMap(oldDoc, newDoc);
        for (MPoint p : points) {
            // The atoms are copied first, so replacing atoms in p does not change the array being
            // walked.
            MolAtom[] atoms = p instanceof MAtomSetPoint ? ((MAtomSetPoint) p).getAtoms().clone()
                    : p instanceof MEFlowBasePoint ? new MolAtom[] {((MEFlowBasePoint) p).getAtom()} : new MolAtom[0];
            for (MolAtom a : atoms) {
                MolAtom n = map.get(a);
                // Atoms that are not in the molecules of oldDoc keep their binding.
                if (n != null) {
                    p.replaceAtom(a, n);
                }
            }
        }
    }

    /**
     * Maps the atoms of the molecules of a document to those of its copy, by position.
     */
    static Map<MolAtom, MolAtom> atomMap(MDocument oldDoc, MDocument newDoc) {
        // Identity map: atoms are matched as objects, not by equals().
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        Molecule[] om = oldDoc.getAllMolecules();
        Molecule[] nm = newDoc.getAllMolecules();
        // Pairs molecules and atoms by index. Extras on either side stay unmapped. Example: 5 old
        // atoms and 4 new ones map atoms 0 to 3.
        for (int i = 0; i < om.length && i < nm.length; i++) {
            for (int j = 0; j < om[i].getAtomCount() && j < nm[i].getAtomCount(); j++) {
                map.put(om[i].getAtom(j), nm[i].getAtom(j));
            }
        }
        return map;
    }
}
