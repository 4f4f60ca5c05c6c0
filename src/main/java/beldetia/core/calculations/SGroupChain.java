package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chain of superatom (residue) S-groups, each bound through its attachment point 2 to the
 * attachment point 1 of the next one. A chain may close into a ring; drawn on screen it is split
 * into lanes, the runs of consecutive S-groups that lie side by side in a row.
 */
public class SGroupChain {

    private final List<SuperatomSgroup> sgroups;
    private final MolBond cyclicBond;
    private CTransform3D transform;
    private int[] lanes;

    /**
     * @param sgroups the S-groups in chain order
     * @param cyclicBond the bond closing the last S-group back to the first, or null
     */
    SGroupChain(List<SuperatomSgroup> sgroups, MolBond cyclicBond) {
        // The list is copied, so later changes to the caller's list leave the chain unchanged.
        this.sgroups = Collections.unmodifiableList(new ArrayList<>(sgroups));
        this.cyclicBond = cyclicBond;
    }

    /** The S-groups in chain order. */
    public List<SuperatomSgroup> getSgroups() {
        return sgroups;
    }

    /** True if the chain links at least two S-groups. */
    public boolean isRealChain() {
        return sgroups.size() > 1;
    }

    public boolean isCyclic() {
        return cyclicBond != null;
    }

    /** The bond from the last S-group back to the first one, or null for an open chain. */
    public MolBond getCyclicBond() {
        return cyclicBond;
    }

    public SuperatomSgroup getLeftEnd() {
        return sgroups.get(0);
    }

    public SuperatomSgroup getRightEnd() {
        return sgroups.get(sgroups.size() - 1);
    }

    public boolean containsSgroup(Sgroup sg) {
        return sgroups.contains(sg);
    }

    /** Sets the view transform the lanes are computed in (null: the stored coordinates). */
    public void setTransform(CTransform3D t) {
        transform = t;
        // Lanes are cached and computed again only after the next transform change.
        lanes = null;
    }

    public int getLaneCount() {
        int[] l = getLanes();
        // Lanes are numbered from 0 without gaps and never decrease along the chain, so the last
        // one plus 1 is the count. An empty chain has none.
        return l.length == 0 ? 0 : l[l.length - 1] + 1;
    }

    /** The lane of the S-group, or -1 if it is not in the chain. */
    public int getLaneIndexOfSgroup(Sgroup sg) {
        int i = sgroups.indexOf(sg);
        return i < 0 ? -1 : getLanes()[i];
    }

    public boolean isInSameLane(Sgroup sg1, Sgroup sg2) {
        int l1 = getLaneIndexOfSgroup(sg1);
        return l1 >= 0 && l1 == getLaneIndexOfSgroup(sg2);
    }

    /**
     * A new lane starts where the step from one S-group to the next runs more vertically than
     * horizontally on screen, or turns back against the lane's direction.
     */
    private int[] getLanes() {
        if (lanes == null) {
            int n = sgroups.size();
            int[] l = new int[n];
            DPoint3 prev = null;
            int dir = 0;
            for (int i = 0; i < n; i++) {
                DPoint3 p = position(sgroups.get(i));
                if (prev != null) {
                    double dx = p.x - prev.x;
                    double dy = p.y - prev.y;
                    // A vertical step (dx 0) counts as rightward.
                    int d = dx >= 0 ? 1 : -1;
                    // The step into a new lane resets the direction, so the next step sets it.
                    // Steps right, right, left give lanes 0, 0, 0, 1.
                    boolean newLane = Math.abs(dy) > Math.abs(dx) || (dir != 0 && d != dir);
                    l[i] = newLane ? l[i - 1] + 1 : l[i - 1];
                    dir = newLane ? 0 : d;
                }
                prev = p;
            }
            lanes = l;
        }
        return lanes;
    }

    private DPoint3 position(SuperatomSgroup sg) {
        DPoint3 p = new DPoint3();
        // A contracted or atomless S-group sits at its superatom, an expanded one at the mean of
        // its atom coordinates.
        int n = sg.isContracted() ? 0 : sg.getAtomCount();
        if (n == 0) {
            MolAtom a = sg.getSuperAtom();
            p.x = a.getX();
            p.y = a.getY();
            p.z = a.getZ();
        } else {
            for (int i = 0; i < n; i++) {
                MolAtom a = sg.getAtom(i);
                p.x += a.getX() / n;
                p.y += a.getY() / n;
                p.z += a.getZ() / n;
            }
        }
        if (transform != null) {
            transform.transform(p);
        }
        return p;
    }
}
