package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arranges crossing bonds of a 2D drawing: a bond painted later covers the bonds it crosses, so
 * moving a bond in the bond order brings it to the front or sends it to the back.
 */
public class BondCrossingUtil {

    private BondCrossingUtil() {
    }

    /**
     * Moves the bond just after the last bond that crosses it (front) or just before the first
     * one (back) in the bond order of its graph. The atoms keep the order of their ligands.
     *
     * @param mol the molecule of the bond, used if the bond has no parent graph
     * @return true if the bond was moved
     */
    public static boolean arrangeCrossingBonds(MolBond bond, Molecule mol, boolean front) {
        // Prefer the bond's own graph, which may be a fragment of mol.
        MoleculeGraph g = bond.getParent() != null ? bond.getParent() : mol;
        int j = g.indexOf(bond);
        if (j < 0) {
            return false;
        }
        int target = -1;
        int n = g.getBondCount();
        if (front) {
            // Scanning up keeps the last crossing index, so the bond passes every later bond it
            // crosses. For j = 2 with crossings at 4 and 7, target is 7.
            for (int i = j + 1; i < n; i++) {
                if (crosses(bond, g.getBond(i))) {
                    target = i;
                }
            }
        } else {
            // Scanning down keeps overwriting, so target ends at the lowest crossing index, the
            // first crossing bond in the order.
            for (int i = j - 1; i >= 0; i--) {
                if (crosses(bond, g.getBond(i))) {
                    target = i;
                }
            }
        }
        if (target < 0) {
            return false;
        }
        move(g, j, target);
        return true;
    }

    /**
     * Tells whether the two bonds cross in the xy plane; bonds sharing an atom never cross.
     */
    public static boolean crosses(MolBond b1, MolBond b2) {
        MolAtom a1 = b1.getAtom1();
        MolAtom a2 = b1.getAtom2();
        MolAtom a3 = b2.getAtom1();
        MolAtom a4 = b2.getAtom2();
        if (a1 == a3 || a1 == a4 || a2 == a3 || a2 == a4) {
            return false;
        }
        double d1 = side(a3, a4, a1);
        double d2 = side(a3, a4, a2);
        double d3 = side(a1, a2, a3);
        double d4 = side(a1, a2, a4);
        // The comparisons are strict: endpoints that touch the other line or are collinear with it
        // (side 0) do not count. Each segment must straddle the other's line.
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static double side(MolAtom p, MolAtom q, MolAtom r) {
        // This is the z part of the cross product (q - p) x (r - p), whose sign tells the side of
        // line pq that r lies on. For p (0,0), q (1,0), r (0,1) it is 1.
        return (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
    }

    /** Moves the bond at index from to index to, by removing and re-adding the bonds between. */
    private static void move(MoleculeGraph g, int from, int to) {
        // Only bonds from the lower index on are removed and re-added, so earlier bonds keep their
        // positions.
        int start = Math.min(from, to);
        List<MolBond> tail = new ArrayList<>();
        for (int i = start; i < g.getBondCount(); i++) {
            tail.add(g.getBond(i));
        }
        // Index to - start in the shortened list lands the bond at position to. Moving 2 to 5:
        // remove tail[0], insert at 3, and the bond sits at 5, after the bond that was there.
        MolBond b = tail.remove(from - start);
        tail.add(to - start, b);
        // Ligand orders are saved first because removing and re-adding bonds changes them. The
        // identity map keys each atom object itself.
        Map<MolAtom, MolAtom[]> ligands = new IdentityHashMap<>();
        for (MolBond t : tail) {
            ligands.computeIfAbsent(t.getAtom1(), MolAtom::getLigands);
            ligands.computeIfAbsent(t.getAtom2(), MolAtom::getLigands);
        }
        // Removing from the end keeps the remaining indices valid.
        while (g.getBondCount() > start) {
            g.removeBond(g.getBondCount() - 1);
        }
        for (MolBond t : tail) {
            g.add(t);
        }
        for (Map.Entry<MolAtom, MolAtom[]> e : ligands.entrySet()) {
            MolAtom[] order = e.getValue();
            for (int i = 0; i < order.length; i++) {
                // The saved order is restored, with positions counted from 1.
                e.getKey().setLigandOrder(i + 1, order[i]);
            }
        }
    }
}
