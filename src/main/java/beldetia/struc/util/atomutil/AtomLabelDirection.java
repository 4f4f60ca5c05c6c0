package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Decides on which side of an atom its label grows (the hydrogens, or the left or right name of an
 * abbreviation): away from the atom's bonds as seen on screen.
 */
public class AtomLabelDirection {

    /** The label grows to the right: "CH3", "OH". */
    public static final int RIGHT = 0;
    /** The label grows to the left: "H3C", "HO". */
    public static final int LEFT = 1;

    private AtomLabelDirection() {
    }

    /**
     * Returns {@link #RIGHT} or {@link #LEFT}. An atom whose bonds point to the right on screen
     * (after the transform, null meaning the stored coordinates) gets its label on the left, and
     * the other way round; vertical or balanced bonds keep the label on the right. An atom without
     * bonds carrying hydrogens is written hydrogen first if it is a chalcogen or halogen ("H2O",
     * "HCl"), like chemists do.
     *
     * @param hcount the number of hydrogens shown beside the atom
     */
    public static int calculate(MolAtom atom, CTransform3D transform, int hcount) {
        int n = atom.getBondCount();
        // An atom without bonds has no bond direction, so the side follows the element instead.
        if (n == 0) {
            int col = PeriodicSystem.getColumn(atom.getAtno());
            // For example, O with two hydrogens is in column 16 and gives "H2O".
            return hcount > 0 && (col == 16 || col == 17) ? LEFT : RIGHT;
        }
        DPoint3 p = screen(atom, transform);
        // Sum of the unit vectors from the atom to its ligands; a single bond straight to the
        // right gives sx = 1 and sy = 0, so the label goes to the LEFT.
        double sx = 0;
        double sy = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 q = screen(atom.getLigand(i), transform);
            double dx = q.x - p.x;
            double dy = q.y - p.y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // A ligand at the same screen point is skipped, which avoids a division by zero.
            if (len > 1e-6) {
                sx += dx / len;
                sy += dy / len;
            }
        }
        // bonds pointing clearly to the right (more than about 15 degrees off the vertical)
        return sx > 0.25 * Math.max(1, Math.abs(sy)) ? LEFT : RIGHT;
    }

    private static DPoint3 screen(MolAtom a, CTransform3D t) {
        DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
        if (t != null) {
            // The transform is applied to a new point built from the coordinates.
            t.transform(p);
        }
        return p;
    }
}
