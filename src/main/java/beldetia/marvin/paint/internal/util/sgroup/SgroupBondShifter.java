package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.SGroupChain;
import beldetia.struc.DPoint3;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads the bent lines of bonds between residues (cross-chain bonds and bridges) so that lines
 * over overlapping stretches of a sequence run at different heights instead of on top of each
 * other.
 */
public class SgroupBondShifter {

    /** Vertical distance (molecule units) between stacked bent lines. */
    private static final double STEP = 0.5;

    private final SgroupBondContainer bonds;
    private final List<SGroupChain> chains;

    public SgroupBondShifter(SgroupBondContainer bonds, List<SGroupChain> chains) {
        this.bonds = bonds;
        this.chains = chains;
    }

    /**
     * Raises each bent line above every earlier bent line whose horizontal stretch it overlaps;
     * straight lines are left alone.
     */
    public void adjustBridges() {
        List<SgroupBondEntity> bent = new ArrayList<>();
        for (SgroupBondEntity e : bonds) {
            if (e.getType() >= 2) {
                // Dropping fixed points first makes each shift start from the computed line, so
                // repeated calls do not add up.
                e.setPoints(null);
                bent.add(e);
            }
        }
        // Sorted by left end, so each line is placed after every line that starts before it.
        bent.sort((a, b) -> Double.compare(span(a)[0], span(b)[0]));
        List<double[]> placed = new ArrayList<>();
        for (SgroupBondEntity e : bent) {
            double[] s = span(e);
            int level = 0;
            for (double[] p : placed) {
                // Lines that only touch at an end do not overlap. Each line goes one level above
                // the highest overlapping line placed before it. E.g. spans [0,4], [2,6] and [5,8]
                // get levels 0, 1 and 2.
                if (p[0] < s[1] && s[0] < p[1]) {
                    level = Math.max(level, (int) p[2] + 1);
                }
            }
            if (level > 0) {
                DPoint3[] pts = e.getPoints();
                DPoint3[] shifted = new DPoint3[pts.length];
                for (int i = 0; i < pts.length; i++) {
                    shifted[i] = new DPoint3(pts[i]);
                    // The atom end points stay where they are; only the bent part rises, by 0.5
                    // per level.
                    if (i > 0 && i < pts.length - 1) {
                        shifted[i].y += level * STEP;
                    }
                }
                e.setPoints(shifted);
            }
            placed.add(new double[]{s[0], s[1], level});
        }
    }

    /** @return {min x, max x} of the entity's line */
    private static double[] span(SgroupBondEntity e) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (DPoint3 p : e.getPoints()) {
            min = Math.min(min, p.x);
            max = Math.max(max, p.x);
        }
        return new double[]{min, max};
    }
}
