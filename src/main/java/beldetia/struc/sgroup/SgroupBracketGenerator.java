package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the brackets of an S-group. A group with crossing bonds gets one bracket across each
 * crossing bond (orientation 4: outer end, tick, tick, outer end), or one across each pair of
 * merged bonds of a polymer; a group without crossing bonds gets a pair of brackets around its
 * atoms (orientation 5: top left and bottom right corner).
 */
public class SgroupBracketGenerator {

    /** Half length of a bracket across a single bond. */
    private static final double HALF_LENGTH = 0.75;
    /** Length of the ticks at the bracket ends. */
    private static final double TICK = 0.25;
    /** Margin around the atoms for enclosing brackets, and the extra room for H labels. */
    private static final double MARGIN = 0.5;
    /**
     * This extra room is added only on the left and right sides.
     */
    private static final double H_MARGIN = 0.5;

    private SgroupBracketGenerator() {
    }

    /** Replaces the brackets of the group with newly computed ones of the given type. */
    public static void generateBracketCoords(Sgroup sg, int type) {
        generateBracketCoords(sg, type, false);
    }

    /**
     * Replaces the brackets of the group with newly computed ones of the given type.
     * @param implicitH whether implicit hydrogens are shown, which needs more room around the
     *        atoms
     */
    public static void generateBracketCoords(Sgroup sg, int type, boolean implicitH) {
        // Old brackets are discarded even when the group has no atoms and gets no new ones.
        sg.initBrackets();
        if (sg.getAtomCount() == 0) {
            return;
        }
        // This is a mutable copy, because merged pairs are removed from it.
        List<MolBond> crossing = new ArrayList<MolBond>(java.util.Arrays.asList(sg.findCrossingBonds()));
        if (crossing.isEmpty()) {
            sg.addBracket(enclosing(sg, type, implicitH));
            return;
        }
        if (sg instanceof RepeatingUnitSgroup) {
            for (MolBond[] pair : ((RepeatingUnitSgroup) sg).getMergedBrackets()) {
                // A pair is used only while both of its bonds are still in the list. A bond listed
                // in two pairs therefore goes only to the first pair.
                if (crossing.contains(pair[0]) && crossing.contains(pair[1])) {
                    sg.addBracket(acrossPair(sg, pair[0], pair[1], type));
                    crossing.remove(pair[0]);
                    crossing.remove(pair[1]);
                }
            }
        }
        for (MolBond b : crossing) {
            sg.addBracket(acrossBond(sg, b, type));
        }
    }

    public static void generateBracketCoords(RepeatingUnitSgroup sg, int type, boolean implicitH) {
        generateBracketCoords((Sgroup) sg, type, implicitH);
    }

    public static void generateBracketCoords(MultipleSgroup sg, int type, boolean implicitH) {
        generateBracketCoords((Sgroup) sg, type, implicitH);
    }

    /**
     * Tick ends of a bracket line: p[0] and p[1] moved by blen perpendicular to the line,
     * towards the side of inner.
     */
    public static DPoint3[] calcBracketEndPoints(DPoint3[] p, DPoint3 inner, double blen) {
        double dx = p[1].x - p[0].x;
        double dy = p[1].y - p[0].y;
        double len = Math.hypot(dx, dy);
        // For a zero-length line the normal falls back to (1,0).
        double nx = len == 0 ? 1 : -dy / len;
        double ny = len == 0 ? 0 : dx / len;
        double mx = (p[0].x + p[1].x) / 2, my = (p[0].y + p[1].y) / 2;
        // The normal is flipped when it points away from inner. For example, the line (0,0)-(0,2)
        // with inner at (1,1) gets its ticks at x = 0.25.
        if ((inner.x - mx) * nx + (inner.y - my) * ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        return new DPoint3[] {
            new DPoint3(p[0].x + blen * nx, p[0].y + blen * ny, p[0].z),
            new DPoint3(p[1].x + blen * nx, p[1].y + blen * ny, p[1].z)
        };
    }

    private static MBracket acrossBond(Sgroup sg, MolBond b, int type) {
        MolAtom in = sg.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        MolAtom out = b.getOtherAtom(in);
        // The bracket crosses the bond's midpoint at a right angle and is 1.5 long. For example,
        // in (0,0) and out (2,0) give ends at (1,0.75) and (1,-0.75).
        double mx = (in.getX() + out.getX()) / 2, my = (in.getY() + out.getY()) / 2;
        double dx = out.getX() - in.getX(), dy = out.getY() - in.getY();
        double len = Math.hypot(dx, dy);
        // A zero-length bond gets a vertical bracket.
        double px = len == 0 ? 0 : -dy / len, py = len == 0 ? 1 : dx / len;
        DPoint3[] p = {
            new DPoint3(mx + HALF_LENGTH * px, my + HALF_LENGTH * py, 0),
            new DPoint3(mx - HALF_LENGTH * px, my - HALF_LENGTH * py, 0)
        };
        return lineBracket(p, new DPoint3(in.getX(), in.getY(), 0), type);
    }

    private static MBracket acrossPair(Sgroup sg, MolBond b1, MolBond b2, int type) {
        DPoint3 m1 = middle(b1), m2 = middle(b2);
        double dx = m2.x - m1.x, dy = m2.y - m1.y;
        double len = Math.hypot(dx, dy);
        double ux = len == 0 ? 0 : dx / len, uy = len == 0 ? 1 : dy / len;
        // The line joins the two bond midpoints and extends 0.375 beyond each of them.
        double ext = HALF_LENGTH / 2;
        DPoint3[] p = {
            new DPoint3(m1.x - ext * ux, m1.y - ext * uy, 0),
            new DPoint3(m2.x + ext * ux, m2.y + ext * uy, 0)
        };
        // The inner side is taken from the first bond only.
        MolAtom in = sg.contains(b1.getAtom1()) ? b1.getAtom1() : b1.getAtom2();
        return lineBracket(p, new DPoint3(in.getX(), in.getY(), 0), type);
    }

    private static DPoint3 middle(MolBond b) {
        return new DPoint3((b.getAtom1().getX() + b.getAtom2().getX()) / 2,
                (b.getAtom1().getY() + b.getAtom2().getY()) / 2, 0);
    }

    /** A single bracket along the line p, its ticks turned towards inner. */
    private static MBracket lineBracket(DPoint3[] p, DPoint3 inner, int type) {
        DPoint3[] r = calcBracketEndPoints(p, inner, TICK);
        MBracket bracket = new MBracket();
        // The point order is outer end, tick, tick, outer end, as orientation 4 expects.
        bracket.setPoints(new MPoint[] {new MPoint(p[0]), new MPoint(r[0]), new MPoint(r[1]), new MPoint(p[1])});
        bracket.setType(type);
        bracket.setBracketOrientation(4);
        return bracket;
    }

    private static MBracket enclosing(Sgroup sg, int type, boolean implicitH) {
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (MolAtom a : sg.getAtomArray()) {
            minx = Math.min(minx, a.getX());
            miny = Math.min(miny, a.getY());
            maxx = Math.max(maxx, a.getX());
            maxy = Math.max(maxy, a.getY());
        }
        // For example, with implicitH each side widens by 1.0 horizontally but only 0.5
        // vertically.
        double mx = MARGIN + (implicitH ? H_MARGIN : 0);
        // The two points are the top left and bottom right corners, with y growing upwards.
        MBracket bracket = new MBracket(new MPoint(minx - mx, maxy + MARGIN), new MPoint(maxx + mx, miny - MARGIN));
        bracket.setType(type);
        bracket.setBracketOrientation(5);
        return bracket;
    }
}
