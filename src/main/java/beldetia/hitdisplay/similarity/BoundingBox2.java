package beldetia.hitdisplay.similarity;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The bounding box of a molecule's atoms, to tell whether its coordinates are usable: with more
 * than one atom, a box of no extent in the plane (or in space) means the coordinates are missing.
 */
public class BoundingBox2 {

    private static final double EPS = 1e-4;

    private final int atomCount;
    private final double dx;
    private final double dy;
    private final double dz;

    public BoundingBox2(Molecule mol) {
        atomCount = mol.getAtomCount();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        // -MAX_VALUE rather than MIN_VALUE, which is the smallest positive double.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = mol.getAtom(i);
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
            minZ = Math.min(minZ, a.getZ());
            maxZ = Math.max(maxZ, a.getZ());
        }
        // With no atoms the extent is 0, not the leftover start values.
        dx = atomCount == 0 ? 0 : maxX - minX;
        dy = atomCount == 0 ? 0 : maxY - minY;
        dz = atomCount == 0 ? 0 : maxZ - minZ;
    }

    /** Returns true if there are several atoms all at one point of the plane. */
    public boolean isDegenerateIn2D() {
        // A single atom is never degenerate, because one point is always a zero-sized box. EPS is
        // the tolerance on each axis.
        return atomCount > 1 && dx < EPS && dy < EPS;
    }

    /** Returns true if there are several atoms all at one point of space. */
    public boolean isDegenerateIn3D() {
        return atomCount > 1 && dx < EPS && dy < EPS && dz < EPS;
    }
}
