package beldetia.marvin.sketch.util.geometry;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Finds the atom or bond nearest to a point of the screen (the coordinates after the view
 * transformation).
 */
public class Distance2D {

    /**
     * The atom nearest to (x, y) within {@code d}, or null.
     * @param withLabel whether an atom drawn with a label (heteroatom, charged, alias) can be
     *        pointed anywhere on its label, i.e. within 1.5 d
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double d,
            boolean withLabel, CTransform3D t) {
        if (atoms == null) {
            return null;
        }
        MolAtom best = null;
        // Starts unbounded, so only the reach limits which atoms qualify.
        double min = Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            double r = DistanceCalculations.calculate2DDistance(a, x, y, t);
            double reach = d;
            // Non-carbon, charged and unbonded atoms get 1.5 d. With d = 10, an oxygen 12 away is
            // found, while a bonded neutral carbon 12 away is not.
            if (withLabel && (a.getAtno() != 6 || a.getCharge() != 0 || a.getBondCount() == 0)) {
                reach = 1.5 * d;
            }
            // Strict comparisons: an atom exactly at its reach is missed, and when distances tie
            // the earlier atom wins.
            if (r < reach && r < min) {
                min = r;
                best = a;
            }
        }
        return best;
    }

    /** The bond nearest to (x, y) within {@code d} of its segment, or null. */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double d,
            CTransform3D t) {
        if (bonds == null) {
            return null;
        }
        MolBond best = null;
        // Starting at d means only bonds strictly closer than d qualify; at equal distance the
        // earlier bond wins.
        double min = d;
        DPoint3 p = new DPoint3(x, y, 0);
        for (MolBond b : bonds) {
            DPoint3 p1 = new DPoint3(b.getAtom1().getLocation());
            DPoint3 p2 = new DPoint3(b.getAtom2().getLocation());
            // Bond ends are brought into screen coordinates to compare with (x, y). Without t they
            // are used as stored.
            if (t != null) {
                t.transform(p1);
                t.transform(p2);
            }
            double r = DistanceCalculations.distanceFromLineSegment(p1, p2, p);
            if (r < min) {
                min = r;
                best = b;
            }
        }
        return best;
    }
}
