package beldetia.marvin.sketch.util.geometry;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Distances in the xy plane between atoms, bonds and points, optionally after a transformation
 * (null means the stored coordinates).
 */
public class DistanceCalculations {

    /** Width of one label character and half the label height, in bond-length units (1.54 A). */
    private static final double CHAR_WIDTH = 0.45;
    private static final double HALF_HEIGHT = 0.35;

    /**
     * Works on a new point made from the stored location, so transforming it never moves the atom
     * itself.
     */
    private static DPoint3 loc(MolAtom a, CTransform3D t) {
        DPoint3 p = new DPoint3(a.getLocation());
        if (t != null) {
            t.transform(p);
        }
        return p;
    }

    /** The 2D distance of two atoms after the transformation. */
    public static double calculate2DDistance(MolAtom a1, MolAtom a2, CTransform3D t) {
        return loc(a1, t).distance2D(loc(a2, t));
    }

    /** The 2D distance of the point (x, y) from the transformed atom. */
    public static double calculate2DDistance(MolAtom a, double x, double y, CTransform3D t) {
        DPoint3 p = loc(a, t);
        return Math.hypot(p.x - x, p.y - y);
    }

    /** The 2D distance of the point (x, y) from the transformed midpoint of the two atoms. */
    public static double distanceFromAtomPair(MolAtom a1, MolAtom a2, CTransform3D t,
            double x, double y) {
        DPoint3 p1 = loc(a1, t);
        DPoint3 p2 = loc(a2, t);
        return Math.hypot((p1.x + p2.x) / 2 - x, (p1.y + p2.y) / 2 - y);
    }

    /** The 2D distance of the transformed atom from the transformed bond (as a segment). */
    public static double distanceFromBond(MolBond b, CTransform3D t, MolAtom a) {
        return distanceFromLineSegment(loc(b.getAtom1(), t), loc(b.getAtom2(), t), loc(a, t));
    }

    /** The 2D distance of {@code p} from the segment {@code a}-{@code b}. */
    public static double distanceFromLineSegment(DPoint3 a, DPoint3 b, DPoint3 p) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment (both ends at one point) would divide by zero below, so the
        // distance is then simply the distance to that point.
        if (len2 == 0) {
            return Math.hypot(p.x - a.x, p.y - a.y);
        }
        // s is the projection of p onto the line as a fraction of the segment: 0 at a, 1 at b.
        // Clamping keeps the nearest point on the segment. E.g. a=(0,0), b=(2,0), p=(3,1) gives
        // s=1.5, clamped to 1, so the distance is hypot(1,1), about 1.41.
        double s = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        s = Math.max(0, Math.min(1, s));
        return Math.hypot(p.x - (a.x + s * dx), p.y - (a.y + s * dy));
    }

    /** The atom of {@code atoms} (other than {@code a} itself) nearest to {@code a}, or null. */
    public static MolAtom findNearestAtom(MolAtom a, CTransform3D t, MolAtom[] atoms) {
        // Stays null when atoms is empty or holds only a; with the strict comparison below, the
        // first of equally near atoms wins.
        MolAtom best = null;
        double min = Double.MAX_VALUE;
        DPoint3 p = loc(a, t);
        for (MolAtom b : atoms) {
            if (b == a) {
                continue;
            }
            double d = p.distance2D(loc(b, t));
            if (d < min) {
                min = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Tells whether the atom {@code b} lies inside the drawn label of {@code a}: a box around
     * {@code a} as wide as its label text (element symbol, alias or abbreviation); an atom drawn
     * without a label (a plain carbon) has none.
     */
    public static boolean isLabelOfAtomContainingAtom(MolAtom a, MolAtom b, CTransform3D t) {
        String label = labelOf(a);
        if (label == null) {
            return false;
        }
        // The box is measured after transformation, so its size follows the view scale; abs keeps
        // a mirrored scale from giving a negative size.
        double scale = t == null ? 1 : Math.abs(t.getScale());
        DPoint3 pa = loc(a, t);
        DPoint3 pb = loc(b, t);
        // At least one character wide. E.g. a two-character label at scale 1 gives half width 2 *
        // 0.45 / 2 = 0.45 and half height 0.35.
        double halfWidth = Math.max(1, label.length()) * CHAR_WIDTH * scale / 2;
        return Math.abs(pb.x - pa.x) <= halfWidth && Math.abs(pb.y - pa.y) <= HALF_HEIGHT * scale;
    }

    private static String labelOf(MolAtom a) {
        if (a instanceof SgroupAtom) {
            return a.getSymbol();
        }
        if (a.getAliasstr() != null && a.getAliasstr().length() > 0) {
            return a.getAliasstr();
        }
        // A neutral carbon with bonds is drawn without a label, while an isolated or charged
        // carbon shows its symbol. S-group atoms and aliases are checked first, so they keep their
        // label in any case.
        if (a.getAtno() == 6 && a.getCharge() == 0 && a.getBondCount() > 0) {
            return null;
        }
        return a.getSymbol();
    }
}
