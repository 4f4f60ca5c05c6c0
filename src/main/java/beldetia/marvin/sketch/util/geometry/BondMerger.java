package beldetia.marvin.sketch.util.geometry;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Computes the rigid 2D transformation (in molecule coordinates) that brings guest atoms onto host
 * atoms: one atom onto one atom by a translation, two atoms (or a bond) onto two atoms by a
 * rotation about the first guest atom and a translation.
 */
public class BondMerger {
    private final CTransform3D transform;

    /** Moves {@code guest} onto {@code host}. */
    public BondMerger(MolAtom host, MolAtom guest, CTransform3D viewTransform) {
        DPoint3 h = host.getLocation();
        DPoint3 g = guest.getLocation();
        transform = new CTransform3D();
        // Translation only in the plane; z is not changed. Example: host (1, 2) and guest (4, 6)
        // give a shift of (-3, -4).
        transform.setTranslation(h.x - g.x, h.y - g.y, 0);
    }

    /** Moves guest[0] onto host[0] and turns guest[1] in the direction of host[1]. */
    public BondMerger(MolAtom[] host, MolAtom[] guest, CTransform3D viewTransform) {
        transform = pairTransform(host[0].getLocation(), host[1].getLocation(),
                guest[0].getLocation(), guest[1].getLocation());
    }

    /** Lays the guest bond (atom 1 to atom 2) onto the host bond (atom 1 to atom 2). */
    public BondMerger(MolBond host, MolBond guest, CTransform3D viewTransform) {
        transform = pairTransform(host.getAtom1().getLocation(), host.getAtom2().getLocation(),
                guest.getAtom1().getLocation(), guest.getAtom2().getLocation());
    }

    private static CTransform3D pairTransform(DPoint3 h1, DPoint3 h2, DPoint3 g1, DPoint3 g2) {
        // The angle from the guest direction to the host direction. Example: host along +x and
        // guest along +y give -π/2. Only the direction is matched: guest[1] lands on host[1] only
        // when both pairs are equally far apart.
        double angle = Math.atan2(h2.y - h1.y, h2.x - h1.x) - Math.atan2(g2.y - g1.y, g2.x - g1.x);
        CTransform3D toOrigin = new CTransform3D();
        toOrigin.setTranslation(-g1.x, -g1.y, 0);
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, angle);
        CTransform3D toHost = new CTransform3D();
        toHost.setTranslation(h1.x, h1.y, 0);
        // t = toHost * rot * toOrigin
        CTransform3D t = new CTransform3D(toHost);
        // Applied right to left: g1 moves to the origin, turns about z, then moves to h1. So g1
        // lands exactly on h1; another order would turn about a different point.
        t.mul(rot);
        t.mul(toOrigin);
        return t;
    }

    /** The transformation to apply to the guest structure. */
    public CTransform3D getTransform() {
        return transform;
    }
}
