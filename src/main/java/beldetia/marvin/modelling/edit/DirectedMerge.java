package beldetia.marvin.modelling.edit;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.List;

/**
 * Aligns a fragment onto a fixed structure by pairs of atoms, before the paired atoms are merged.
 */
public class DirectedMerge {

    /**
     * Moves and turns {@code fragment} in the xy plane so that the second atom of each pair
     * (in the fragment) comes as close as possible (least squares) to the first (in
     * {@code fixed}).
     */
    public static void align(MoleculeGraph fixed, MoleculeGraph fragment, List<MolAtom[]> pairs) {
        // pairs must not be empty, since n divides the centroid sums.
        int n = pairs.size();
        double fx = 0, fy = 0, gx = 0, gy = 0;
        for (MolAtom[] p : pairs) {
            fx += p[0].getX();
            fy += p[0].getY();
            gx += p[1].getX();
            gy += p[1].getY();
        }
        fx /= n;
        fy /= n;
        gx /= n;
        gy /= n;
        double dot = 0, cross = 0;
        for (MolAtom[] p : pairs) {
            // Coordinates relative to the centroids: a in the fragment, b in the fixed structure.
            double ax = p[1].getX() - gx, ay = p[1].getY() - gy;
            double bx = p[0].getX() - fx, by = p[0].getY() - fy;
            dot += ax * bx + ay * by;
            cross += ax * by - ay * bx;
        }
        // atan2 of the summed cross and dot products gives the least-squares angle turning a onto
        // b. E.g. a=(1,0), b=(0,1): cross 1, dot 0, angle 90 degrees. Coincident points leave the
        // angle at 0.
        double angle = (dot == 0 && cross == 0) ? 0 : Math.atan2(cross, dot);
        double c = Math.cos(angle), s = Math.sin(angle);
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            MolAtom a = fragment.getAtom(i);
            // Every fragment atom, paired or not, is turned about the fragment centroid and moved
            // onto the fixed centroid; z is kept.
            double x = a.getX() - gx, y = a.getY() - gy;
            a.setXYZ(fx + c * x - s * y, fy + s * x + c * y, a.getZ());
        }
    }
}
