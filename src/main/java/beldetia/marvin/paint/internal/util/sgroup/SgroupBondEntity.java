package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;

/**
 * A bond between two contracted S-group (residue) atoms as it is painted: a straight line for
 * neighbours in one lane of a chain (type 0 or 1), or a bent line that runs above the atoms for
 * bonds between chains (type 2) and bridges (type 3). Entities are equal when they join the same
 * two atoms through the same bond.
 */
public class SgroupBondEntity implements Cloneable {

    /** Height of the bent part of a type 2 or type 3 line above the higher atom. */
    private static final double BEND_HEIGHT = 0.8;

    private SgroupAtom from;
    private SgroupAtom to;
    private final int type;
    private MolBond bond;
    private Color color;
    private boolean highlighted;
    private DPoint3[] points;

    public SgroupBondEntity(SgroupAtom from, SgroupAtom to, int type, MolBond bond) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.bond = bond;
    }

    public SgroupAtom getFrom() {
        return from;
    }

    public SgroupAtom getTo() {
        return to;
    }

    /** 0 or 1 for a straight bond, 2 for a bond between chains, 3 for a bridge. */
    public int getType() {
        return type;
    }

    public MolBond getBond() {
        return bond;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        this.color = c;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean h) {
        this.highlighted = h;
    }

    /** A bond is selected when both its atoms are. */
    public boolean isSelected() {
        return from.isSelected() && to.isSelected();
    }

    /**
     * The points of the line in molecule coordinates: the two atoms for a straight bond; for a
     * bent one, the atoms with two points above the higher of them in between.
     */
    public DPoint3[] getPoints() {
        // Fixed points are returned as stored, so changing them changes the entity. Computed
        // points are a new array on each call.
        if (points != null) {
            return points;
        }
        DPoint3 p1 = new DPoint3(from.getX(), from.getY(), from.getZ());
        DPoint3 p2 = new DPoint3(to.getX(), to.getY(), to.getZ());
        if (type < 2) {
            return new DPoint3[] {p1, p2};
        }
        // Bridges rise twice as high as cross-chain bonds. E.g. atoms at y 1 and 3 put the bent
        // part at 3.8 for type 2 and at 4.6 for type 3.
        double h = Math.max(p1.y, p2.y) + BEND_HEIGHT * (type == 3 ? 2 : 1);
        return new DPoint3[] {p1, new DPoint3(p1.x, h, p1.z), new DPoint3(p2.x, h, p2.z), p2};
    }

    /** Fixes the points of the line (e.g. a shifted bridge); null restores the computed ones. */
    public void setPoints(DPoint3[] p) {
        this.points = p;
    }

    /**
     * The bounding rectangle of the transformed line, widened by half the line thickness:
     * {min x, min y, max x, max y}.
     */
    public double[] getBoundingRectangle(CTransform3D t, double thickness) {
        // Starts from inverted extremes so the first point sets all four values. E.g. a thickness
        // of 0.2 widens each side by 0.1.
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (DPoint3 p : transformed(t)) {
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.max(r[2], p.x);
            r[3] = Math.max(r[3], p.y);
        }
        double d = thickness / 2;
        r[0] -= d;
        r[1] -= d;
        r[2] += d;
        r[3] += d;
        return r;
    }

    /** Distance of the atom from the line, both transformed by t. */
    public double getDistanceTo(MolAtom atom, CTransform3D t) {
        DPoint3 a = new DPoint3(atom.getX(), atom.getY(), atom.getZ());
        if (t != null) {
            t.transform(a);
        }
        DPoint3[] p = transformed(t);
        double min = Double.MAX_VALUE;
        // The nearest of the consecutive segments counts. Only x and y are used, so the distance
        // is taken in the drawing plane.
        for (int i = 1; i < p.length; i++) {
            min = Math.min(min, segmentDistance(a, p[i - 1], p[i]));
        }
        return min;
    }

    private DPoint3[] transformed(CTransform3D t) {
        DPoint3[] src = getPoints();
        DPoint3[] r = new DPoint3[src.length];
        for (int i = 0; i < src.length; i++) {
            r[i] = new DPoint3(src[i]);
            if (t != null) {
                t.transform(r[i]);
            }
        }
        return r;
    }

    private static double segmentDistance(DPoint3 a, DPoint3 p, DPoint3 q) {
        double dx = q.x - p.x, dy = q.y - p.y;
        double l2 = dx * dx + dy * dy;
        // u is the projection of a onto the segment, clamped to 0..1, so beyond either end the end
        // point is nearest. A zero-length segment gives the distance to p. E.g. a (1,1), p (0,0),
        // q (2,0): u is 0.5 and the distance is 1.
        double u = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((a.x - p.x) * dx + (a.y - p.y) * dy) / l2));
        return Math.hypot(a.x - (p.x + u * dx), a.y - (p.y + u * dy));
    }

    /**
     * Points the entity to the atoms and bond of newDoc that have the indexes its atoms and
     * bond have in oldDoc.
     */
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        MoleculeGraph oldMg = graphUnionOf(oldDoc);
        MoleculeGraph newMg = graphUnionOf(newDoc);
        // When either document has no chemical structure, nothing changes.
        if (oldMg == null || newMg == null) {
            return;
        }
        // The atoms are swapped only when both map to S-group atoms of the new graph, and the bond
        // is checked on its own. Anything not found keeps its old reference.
        MolAtom f = atomAt(newMg, oldMg.indexOf(from));
        MolAtom t = atomAt(newMg, oldMg.indexOf(to));
        if (f instanceof SgroupAtom && t instanceof SgroupAtom) {
            from = (SgroupAtom) f;
            to = (SgroupAtom) t;
        }
        int bi = oldMg.indexOf(bond);
        if (bi >= 0 && bi < newMg.getBondCount()) {
            bond = newMg.getBond(bi);
        }
    }

    private static MolAtom atomAt(MoleculeGraph g, int i) {
        return i >= 0 && i < g.getAtomCount() ? g.getAtom(i) : null;
    }

    private static MoleculeGraph graphUnionOf(MDocument doc) {
        // The first chemical structure of the document is used.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                return ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    @Override
    public SgroupBondEntity clone() {
        try {
            SgroupBondEntity e = (SgroupBondEntity) super.clone();
            // Points are copied one by one so that moving a clone's points leaves the original's
            // line alone. Atoms, bond and color are shared.
            if (points != null) {
                e.points = new DPoint3[points.length];
                for (int i = 0; i < points.length; i++) {
                    e.points[i] = new DPoint3(points[i]);
                }
            }
            return e;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SgroupBondEntity)) {
            return false;
        }
        SgroupBondEntity e = (SgroupBondEntity) o;
        // Direction does not count: A to B through a bond equals B to A through the same bond.
        // Atoms and bond are compared by identity.
        return e.bond == bond && ((e.from == from && e.to == to) || (e.from == to && e.to == from));
    }

    @Override
    public int hashCode() {
        // Summing the atom hashes gives the same hash for either direction, as equals needs.
        // updateReferences changes the hash, so an entity kept in a hash set has to be taken out
        // before that call and put back after it.
        return System.identityHashCode(bond) * 31 + System.identityHashCode(from) + System.identityHashCode(to);
    }
}
