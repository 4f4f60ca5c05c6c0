package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the wedges that mark atropisomerism: hindered rotation about a single bond that joins
 * two rings (a biaryl axis). An axis candidate is an acyclic single bond between two ring atoms
 * that have three neighbours each; an atropisomer wedge is an up or down wedge starting at an
 * end of such an axis, on another bond of that end, where the end is not itself a tetrahedral
 * stereo center.
 */
public final class AtropStereoBondVerifier {

    private AtropStereoBondVerifier() {
    }

    /** @return the wedge bonds that mark atropisomer axes, in bond order of the graph union */
    public static Set<MolBond> collectAtropStereoWedgeBonds(MoleculeGraph mol) {
        Set<MolBond> result = new LinkedHashSet<>();
        // The set keeps a wedge found at two axes only once, in first-found order.
        for (Axis axis : axes(mol.getGraphUnion())) {
            result.addAll(axis.wedges);
        }
        return result;
    }

    /**
     * @return the atropisomer wedges of axes that cannot be stereogenic: an end whose two other
     *         neighbours are alike (equal graph invariants) makes the rotamers identical
     */
    public static List<MolBond> collectIncorrectAtropStereoBonds(MoleculeGraph mol) {
        MoleculeGraph g = mol.getGraphUnion();
        int[] grinv = new int[g.getAtomCount()];
        g.getGrinv(grinv);
        List<MolBond> result = new ArrayList<>();
        for (Axis axis : axes(g)) {
            if (axis.wedges.isEmpty()) {
                continue;
            }
            // If either end has two alike other neighbours, the two rotamers coincide, so every
            // wedge of the axis is reported.
            if (symmetricEnd(g, axis.a1, axis.a2, grinv) || symmetricEnd(g, axis.a2, axis.a1, grinv)) {
                result.addAll(axis.wedges);
            }
        }
        return result;
    }

    /** An axis bond with the wedges found at its ends. */
    private static final class Axis {
        final MolAtom a1;
        final MolAtom a2;
        final List<MolBond> wedges = new ArrayList<>();

        Axis(MolAtom a1, MolAtom a2) {
            this.a1 = a1;
            this.a2 = a2;
        }
    }

    private static List<Axis> axes(MoleculeGraph g) {
        // A tetrahedral stereo center at an end claims its own wedges, so that end adds none to
        // the axis.
        boolean[] chiral = Parity.chiralAtoms(g);
        List<Axis> axes = new ArrayList<>();
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            MolAtom x = b.getAtom1();
            MolAtom y = b.getAtom2();
            // Only single, acyclic bonds qualify: the axis joins two rings rather than lying in
            // one.
            if (b.getType() != 1 || g.isRingBond(i) || !isAxisEnd(g, x) || !isAxisEnd(g, y)) {
                continue;
            }
            Axis axis = new Axis(x, y);
            addWedges(g, x, b, chiral, axis.wedges);
            addWedges(g, y, b, chiral, axis.wedges);
            axes.add(axis);
        }
        return axes;
    }

    private static boolean isAxisEnd(MoleculeGraph g, MolAtom a) {
        // Three bonds: the axis partner plus the two neighbours that symmetricEnd compares.
        return a.getBondCount() == 3 && g.isRingAtom(g.indexOf(a));
    }

    private static void addWedges(MoleculeGraph g, MolAtom end, MolBond axisBond, boolean[] chiral, List<MolBond> out) {
        if (chiral[g.indexOf(end)]) {
            return;
        }
        for (int k = 0; k < end.getBondCount(); k++) {
            MolBond b = end.getBond(k);
            int st = b.getFlags() & StereoConstants.STEREO1_MASK;
            // Only wedges that start at this end (atom 1) count. A wedge pointing into the end
            // belongs to its other atom.
            if (b != axisBond && b.getAtom1() == end && (st == StereoConstants.UP || st == StereoConstants.DOWN)) {
                out.add(b);
            }
        }
    }

    private static boolean symmetricEnd(MoleculeGraph g, MolAtom end, MolAtom partner, int[] grinv) {
        // An axis end has two other neighbours, so the second one is compared with the first.
        int first = -1;
        for (int k = 0; k < end.getBondCount(); k++) {
            MolAtom o = end.getBond(k).getOtherAtom(end);
            if (o == partner) {
                continue;
            }
            int gi = grinv[g.indexOf(o)];
            if (first == -1) {
                first = gi;
            } else if (gi == first) {
                return true;
            }
        }
        return false;
    }
}
