package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Dihedral (torsion) angle of four items, in degrees (-180..180). When the four items are atoms of
 * one molecule, {@link #control(int)} turns the bond between the middle two atoms.
 */
public class DihedralMonitor extends MeasurementMonitor {
    /** The element type of atoms in a {@link MoleculeComponent}. */
    private static final int ATOM = 2;

    public DihedralMonitor() {
        super(4);
    }

    @Override
    protected double measure(float[][] p) {
        float[] b1 = sub(p[1], p[0]);
        float[] b2 = sub(p[2], p[1]);
        float[] b3 = sub(p[3], p[2]);
        float[] n1 = cross(b1, b2);
        float[] n2 = cross(b2, b3);
        double b2len = Math.sqrt(dot(b2, b2));
        if (b2len == 0)
            return 0;
        // m = n1 × (unit b2), so atan2(m·n2, n1·n2) gives the signed torsion in -180..180. A
        // middle bond of zero length has no axis, so the result is 0.
        float[] m = cross(n1, new float[] {(float) (b2[0] / b2len), (float) (b2[1] / b2len), (float) (b2[2] / b2len)});
        return Math.toDegrees(Math.atan2(dot(m, n2), dot(n1, n2)));
    }

    @Override
    protected String getUnit() {
        return "\u00b0";
    }

    /**
     * Turns the part of the molecule on the fourth atom's side of the bond between the second and
     * third atom by the given number of degrees (one per pixel of mouse motion). Does nothing
     * unless the items are four atoms of the same molecule and that bond is not in a ring.
     */
    public void control(int degrees) {
        // A turn needs all four items present, and a turn of 0 degrees is a no-op.
        if (!isFull() || degrees == 0)
            return;
        ComponentElement first = items.get(0);
        if (!(first.getComponent() instanceof MoleculeComponent))
            return;
        MoleculeComponent mc = (MoleculeComponent) first.getComponent();
        int[] idx = new int[4];
        for (int i = 0; i < 4; i++) {
            ComponentElement ce = items.get(i);
            // Every item must be an atom of the same molecule component. Otherwise nothing is
            // turned.
            if (ce.getComponent() != mc || ce.getElementType() != ATOM)
                return;
            idx[i] = ce.getElementIndex();
        }
        // The moving side is found from the third atom, so it contains the third and fourth atoms
        // and never the first two.
        int[] moving = sideOf(mc.getMolecule(), idx[1], idx[2]);
        if (moving == null)
            return;
        // The axis runs from the second atom to the third and passes through the third atom.
        float[] center = itemPosition(2);
        float[] axis = sub(center, itemPosition(1));
        mc.torsion(degrees, axis, center, moving);
        // The value is measured again so the shown value follows the turn.
        measurement();
    }

    /**
     * The atoms reachable from {@code to} without crossing the bond from {@code from}, or null if
     * {@code from} is reachable too (the bond is in a ring).
     */
    static int[] sideOf(Molecule mol, int from, int to) {
        boolean[] seen = new boolean[mol.getAtomCount()];
        seen[to] = true;
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(to);
        int count = 0;
        // The array is sized for every atom in the molecule and trimmed to count at the end.
        int[] side = new int[seen.length];
        while (!queue.isEmpty()) {
            int a = queue.poll();
            side[count++] = a;
            MolAtom atom = mol.getAtom(a);
            for (int i = 0; i < atom.getLigandCount(); i++) {
                int n = mol.indexOf(atom.getLigand(i));
                // Only the direct bond from to back to from is skipped. Reaching from by any other
                // path means the bond is in a ring. In a chain 0-1-2-3, sideOf(mol, 1, 2) returns
                // {2, 3}.
                if (a == to && n == from)
                    continue;
                if (n == from)
                    return null;
                if (!seen[n]) {
                    seen[n] = true;
                    queue.add(n);
                }
            }
        }
        int[] r = new int[count];
        System.arraycopy(side, 0, r, 0, count);
        return r;
    }
}
