package beldetia.marvin.modelling.edit;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Mirror images of (parts of) structures: reflection through a plane and inversion through a
 * point.
 */
public class Mirror {

    /**
     * Reflects the atoms of {@code g} through the plane of the three points {@code plane[0..2]}.
     */
    public static void mirror(MoleculeGraph g, MolAtom[] plane) {
        DPoint3 p0 = plane[0].getLocation();
        DPoint3 p1 = plane[1].getLocation();
        DPoint3 p2 = plane[2].getLocation();
        double ux = p1.x - p0.x, uy = p1.y - p0.y, uz = p1.z - p0.z;
        double vx = p2.x - p0.x, vy = p2.y - p0.y, vz = p2.z - p0.z;
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear or coincident plane points give no normal, and the atoms are then left where
        // they are.
        if (l == 0) {
            return;
        }
        nx /= l;
        ny /= l;
        nz /= l;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // d is the signed distance from the plane along the unit normal; subtracting 2d times
            // the normal puts the atom at the same distance on the other side. E.g. plane z=0,
            // atom at z=3: new z=-3. The sign of the normal does not matter.
            double d = (a.getX() - p0.x) * nx + (a.getY() - p0.y) * ny + (a.getZ() - p0.z) * nz;
            a.setXYZ(a.getX() - 2 * d * nx, a.getY() - 2 * d * ny, a.getZ() - 2 * d * nz);
        }
    }

    /**
     * Inverts the atoms of {@code g} through the location of {@code center}; wedges of the bonds
     * within {@code g} are swapped (up for down) so that 2D stereo is inverted too.
     */
    public static void mirror(MoleculeGraph g, MolAtom center) {
        invert(g, center.getLocation());
    }

    /** Inverts the atoms of {@code g} through their center. */
    public static void mirror(MoleculeGraph g) {
        invert(g, g.calcCenter());
    }

    private static void invert(MoleculeGraph g, DPoint3 c) {
        // The center is copied before any atom moves, so every atom is inverted through the
        // starting point even if c would change with the atoms.
        DPoint3 o = new DPoint3(c);
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Point inversion p -> 2c - p, e.g. c=(1,0,0), p=(3,2,0) gives (-1,-2,0).
            a.setXYZ(2 * o.x - a.getX(), 2 * o.y - a.getY(), 2 * o.z - a.getZ());
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // Each bond is handled once, from its first atom, and only if both ends are in g;
                // handling it from both ends would swap the wedge back.
                if (b.getAtom1() != a || !g.contains(b.getAtom2())) {
                    continue;
                }
                // Only up and down wedges are swapped; other values under the mask are left as
                // they are.
                int s = b.getFlags() & StereoConstants.STEREO1_MASK;
                if (s == StereoConstants.UP) {
                    b.setFlags(StereoConstants.DOWN, StereoConstants.STEREO1_MASK);
                } else if (s == StereoConstants.DOWN) {
                    b.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
                }
            }
        }
    }
}
