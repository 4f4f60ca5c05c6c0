package beldetia.struc;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stereo queries of the molecule graph: tetrahedral parities from wedges (2D) or coordinates (3D),
 * cis/trans of double bonds, stereo center candidates, and setting a parity by a wedge. The CIP
 * chirality is taken from CDK through {@link CdkBridge}.
 */
final class StereoCalc {

    /** Cis/trans values; both bits mean either (wavy or unspecified). */
    static final int CIS = 0x40;
    static final int TRANS = 0x80;
    static final int CT_EITHER = CIS | TRANS;
    /** Bond flag: cis/trans explicitly unspecified (crossed double bond). */
    private static final int CTUNSPEC_FLAG = 0x100;
    /** Atom flag bits holding the parity of a 0D structure. */
    private static final int PARITY_MASK = 7;

    /** Chirality values. */
    static final int CHIRALITY_R = 16;
    static final int CHIRALITY_S = 32;

    private static final int PARITY_EITHER = 3;

    /** Graph invariants per graph, valid while the structure, elements and bond types are the same. */
    private static final Map<MoleculeGraph, Object[]> GRINV = new WeakHashMap<MoleculeGraph, Object[]>();

    private StereoCalc() {
    }

    /**
     * Synchronized because WeakHashMap is not thread safe. The key hashes grinvCC together with
     * each atom's element, charge, mass number and implicit hydrogen count and each bond type. A
     * different key makes the invariants be recomputed. The cached array itself is returned, so
     * callers must not change it.
     */
    private static synchronized int[] grinv(MoleculeGraph g) {
        long key = g.grinvCC;
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            key = key * 31 + a.getAtno() * 7919L + Math.round(a.getCharge()) * 131L + a.getMassno()
                    + a.getImplicitHcount() * 17L;
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            key = key * 31 + g.getBond(i).getType();
        }
        Object[] c = GRINV.get(g);
        // Unboxed to long, so this compares values, not Long identity.
        if (c == null || (Long) c[0] != key) {
            int[] gi = new int[g.getAtomCount()];
            g.getGrinv(gi, 0x02);
            c = new Object[] {key, gi};
            GRINV.put(g, c);
        }
        return (int[]) c[1];
    }

    /**
     * A negative count is treated as 0 hydrogens.
     */
    private static int hcount(MolAtom a) {
        return Math.max(0, a.getImplicitHcount());
    }

    /** Neighbours of atom a within the graph, in the order of its bond list. */
    private static MolAtom[] ligands(MoleculeGraph g, MolAtom a) {
        MolAtom[] l = new MolAtom[a.getBondCount()];
        int n = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            MolAtom o = b.getOtherAtom(a);
            if (g.contains(o)) {
                l[n++] = o;
            }
        }
        return java.util.Arrays.copyOf(l, n);
    }

    // ---------------------------------------------------------------- tetrahedral

    /** Whether atom i may be a tetrahedral stereo center (constitutionally). */
    static boolean isStereoCenterCandidate(MoleculeGraph g, int i) {
        // A candidate has at most one implicit hydrogen and three or four neighbours in all. A
        // three-connected carbon that is neutral and has no radical is rejected, and so is a
        // three-connected neutral nitrogen.
        MolAtom a = g.getAtom(i);
        MolAtom[] lig = ligands(g, a);
        int h = hcount(a);
        int n = lig.length + h;
        if (h > 1 || n < 3 || n > 4 || (n == 3 && a.getAtno() == 6 && Math.round(a.getCharge()) == 0
                && a.getRadicalCount() == 0) || (n == 3 && a.getAtno() == 7 && Math.round(a.getCharge()) == 0)) {
            return false;
        }
        // All bonds of the atom are checked, including those to atoms outside the graph.
        for (int k = 0; k < a.getBondCount(); ++k) {
            int t = a.getBond(k).getType();
            if (t != 1) {
                int z = a.getAtno();
                MolAtom o = a.getBond(k).getOtherAtom(a);
                // The only bond allowed besides single is a double bond from P, S or Se to a
                // terminal atom, as in a sulfoxide.
                if (!(t == 2 && (z == 15 || z == 16 || z == 34) && o.getBondCount() == 1)) {
                    return false;
                }
            }
        }
        int[] gi = grinv(g);
        // Two explicit ligands with equal graph invariants make the atom non-chiral.
        for (int x = 0; x < lig.length; ++x) {
            for (int y = x + 1; y < lig.length; ++y) {
                if (gi[g.indexOf(lig[x])] == gi[g.indexOf(lig[y])]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the parity of atom i: 1 odd, 2 even, 3 either (wavy bond), 0 none. Ligands are
     * ordered by atom index (or by ligand order if local); an implicit hydrogen counts as the
     * highest. Looking with the highest ligand pointing away, 1-2-3 clockwise is odd.
     */
    static int parity(MoleculeGraph g, int i, boolean local) {
        return parity(g, i, local, false);
    }

    /**
     * The parity of atom i; without coordinates, the one stored in its flags. With coordinates,
     * only stereo centers have one, unless anyAtom (the wedge geometry of any atom, for setParity).
     */
    private static int parity(MoleculeGraph g, int i, boolean local, boolean anyAtom) {
        MolAtom a = g.getAtom(i);
        MolAtom[] lig = ligands(g, a);
        int h = hcount(a);
        // Allows three explicit ligands with at most one implicit hydrogen, or four with none.
        if (lig.length + h < 3 || lig.length + h > 4 || lig.length < 3) {
            return 0;
        }
        int dim = g.getDim();
        // PARITY_UNSPEC and any other stored value come back as 0; only odd, even and either are
        // returned.
        if (dim == 0) {
            // as read (SMILES, 0D molfile), also for ring and pseudo-asymmetric centers
            int p = a.getFlags() & PARITY_MASK;
            if (p != MoleculeGraph.PARITY_ODD && p != MoleculeGraph.PARITY_EVEN) {
                return p == PARITY_EITHER ? p : 0;
            }
            // stored by atom index; the local parity follows the ligand order
            return local ? localToGlobal(g, i, p) : p;
        }
        if (!anyAtom && !isStereoCenterCandidate(g, i)) {
            return 0;
        }
        double[][] p = new double[lig.length + 1][];
        boolean wedged = false;
        for (int k = 0; k < lig.length; ++k) {
            MolAtom o = lig[k];
            double z = o.getZ() - a.getZ();
            if (dim != 3) {
                z = 0;
                MolBond b = a.getBondTo(o);
                // Only wedges whose first atom is this one count; a wedge pointing in from a
                // neighbour is ignored. Both bits set (wavy) means either. The wedged ligand gets
                // a z as large as its in-plane distance, e.g. an up wedge of length 1.5 gives z =
                // 1.5.
                int st = b.getFlags() & MoleculeGraph.BOND_STEREO1_MASK;
                if (st != 0 && b.getAtom1() == a) {
                    if (st == MoleculeGraph.BOND_STEREO1_MASK) {
                        return PARITY_EITHER;
                    }
                    double len = Math.hypot(o.getX() - a.getX(), o.getY() - a.getY());
                    z = (st == MoleculeGraph.BOND_UP) ? len : -len;
                    wedged = true;
                }
            }
            p[k] = new double[] {o.getX() - a.getX(), o.getY() - a.getY(), z};
        }
        // A 2D center with no wedge starting at it has no parity.
        if (dim != 3 && !wedged) {
            return 0;
        }
        int n = lig.length;
        if (n == 3) {
            // With three ligands, the fourth position, for the implicit hydrogen, is opposite the
            // sum of their unit vectors. A zero length divides by 1 instead of 0.
            double[] v = {0, 0, 0};
            for (int k = 0; k < 3; ++k) {
                double len = Math.sqrt(p[k][0] * p[k][0] + p[k][1] * p[k][1] + p[k][2] * p[k][2]);
                for (int c = 0; c < 3; ++c) {
                    v[c] -= p[k][c] / (len == 0 ? 1 : len);
                }
            }
            // If the in-plane directions cancel, there is no side for the hydrogen and so no
            // parity.
            if (dim != 3 && Math.abs(v[2]) < 1e-9 && Math.hypot(v[0], v[1]) < 1e-6) {
                return 0;
            }
            if (dim != 3) {
                // in-plane ligands only: the implicit H points against the wedge
                double zs = 0;
                for (int k = 0; k < 3; ++k) {
                    zs += p[k][2];
                }
                v[2] = -zs;
            }
            p[3] = v;
            n = 4;
        }
        int[] order = new int[lig.length];
        for (int k = 0; k < order.length; ++k) {
            order[k] = k;
        }
        // Ligands are in index order unless local. In both cases the implicit hydrogen stays last,
        // as the highest ligand.
        if (!local) {
            final MolAtom[] fl = lig;
            Integer[] o = new Integer[lig.length];
            for (int k = 0; k < o.length; ++k) {
                o[k] = k;
            }
            java.util.Arrays.sort(o, (x, y) -> Integer.compare(g.indexOf(fl[x]), g.indexOf(fl[y])));
            for (int k = 0; k < o.length; ++k) {
                order[k] = o[k];
            }
        }
        double[] l1 = p[order[0]];
        double[] l2 = p[order[1]];
        double[] l3 = p[order[2]];
        double[] l4 = (lig.length == 4) ? p[order[3]] : p[3];
        // The sign of this determinant gives the handedness. With l1 = (1,0,0), l2 = (0,1,0), l3 =
        // (-1,-1,0) and l4 = (0,0,-1) it is 3, so the parity is even: seen from +z with l4
        // pointing away, 1-2-3 runs counterclockwise. Near zero the center is flat and gets no
        // parity.
        double det = det(sub(l1, l4), sub(l2, l4), sub(l3, l4));
        if (Math.abs(det) < 1e-9) {
            return 0;
        }
        return det < 0 ? MoleculeGraph.PARITY_ODD : MoleculeGraph.PARITY_EVEN;
    }

    private static double[] sub(double[] x, double[] y) {
        return new double[] {x[0] - y[0], x[1] - y[1], x[2] - y[2]};
    }

    private static double det(double[] a, double[] b, double[] c) {
        return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
                + a[2] * (b[0] * c[1] - b[1] * c[0]);
    }

    /** Converts a parity by ligand order into one by atom index order. */
    static int localToGlobal(MoleculeGraph g, int i, int p) {
        if (p != MoleculeGraph.PARITY_ODD && p != MoleculeGraph.PARITY_EVEN) {
            return p;
        }
        MolAtom[] lig = ligands(g, g.getAtom(i));
        int inversions = 0;
        for (int x = 0; x < lig.length; ++x) {
            for (int y = x + 1; y < lig.length; ++y) {
                if (g.indexOf(lig[x]) > g.indexOf(lig[y])) {
                    inversions++;
                }
            }
        }
        // An odd number of out-of-order pairs swaps odd and even through 3 - p. Ligand indices 5,
        // 2, 8 have one such pair, so 1 becomes 2.
        return (inversions % 2 == 0) ? p : 3 - p;
    }

    /**
     * Sets the parity of atom i (2D) by putting a wedge on one of its bonds, or clears its wedges
     * for parity 0; returns whether the atom has that parity afterwards.
     */
    static boolean setParity(MoleculeGraph g, int i, int p) {
        // In 0D the parity is only stored in the flag bits and is always reported as set.
        if (g.getDim() == 0) {
            g.getAtom(i).setFlags(p, PARITY_MASK);
            return true;
        }
        // In 3D the coordinates decide, so nothing is changed and only the check is returned.
        if (g.getDim() == 3) {
            return parity(g, i, false, true) == p;
        }
        MolAtom a = g.getAtom(i);
        if (p == 0) {
            // no parity: the parity kept in the flags and the wedges starting at the atom go
            a.setFlags(0, PARITY_MASK);
            for (int k = 0; k < a.getBondCount(); ++k) {
                if (a.getBond(k).getAtom1() == a) {
                    a.getBond(k).setFlags(0, MoleculeGraph.BOND_STEREO1_MASK);
                }
            }
            return parity(g, i, false, true) == 0;
        }
        // Chooses a single bond in the graph that is not already wedged from its other end,
        // preferring the neighbour with the fewest bonds. On a tie, the first in the bond list is
        // kept.
        MolBond best = null;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            if (!g.contains(b) || b.getType() != 1) {
                continue;
            }
            MolAtom o = b.getOtherAtom(a);
            boolean wedgedElsewhere = (b.getFlags() & MoleculeGraph.BOND_STEREO1_MASK) != 0 && b.getAtom1() != a;
            if (wedgedElsewhere) {
                continue;
            }
            if (best == null || o.getBondCount() < best.getOtherAtom(a).getBondCount()) {
                best = b;
            }
        }
        if (best == null) {
            return false;
        }
        // Other wedges starting at the atom are cleared, so only the new one decides the parity.
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            if (b != best && b.getAtom1() == a) {
                b.setFlags(0, MoleculeGraph.BOND_STEREO1_MASK);
            }
        }
        // Wedges are read from the bond's first atom, so the bond is turned to start here.
        if (best.getAtom1() != a) {
            best.swap();
        }
        if (p == PARITY_EITHER) {
            best.setFlags(MoleculeGraph.BOND_STEREO1_MASK, MoleculeGraph.BOND_STEREO1_MASK);
            return true;
        }
        // Up is tried first, then down if up gives the wrong parity. The final check can still
        // fail, for example when the determinant is near zero.
        best.setFlags(MoleculeGraph.BOND_UP, MoleculeGraph.BOND_STEREO1_MASK);
        if (parity(g, i, false, true) != p) {
            best.setFlags(MoleculeGraph.BOND_DOWN, MoleculeGraph.BOND_STEREO1_MASK);
        }
        return parity(g, i, false, true) == p;
    }

    /** Returns the CIP chirality of atom i (16 R, 32 S, 0 none). */
    static int chirality(MoleculeGraph g, int i) {
        // In 0D no CIP label is given even when a parity is stored. The label array is indexed by
        // atom index, and anything but "R" or "S" yields 0.
        if (g.getDim() == 0 || parity(g, i, false) == 0) {
            return 0;
        }
        String d = CdkBridge.cipLabels(g)[i];
        if ("R".equals(d)) {
            return CHIRALITY_R;
        }
        if ("S".equals(d)) {
            return CHIRALITY_S;
        }
        return 0;
    }

    /** Removes the wedges that do not start at a stereo center; returns true. */
    static boolean stereoClean(MoleculeGraph g) {
        for (int k = 0; k < g.getBondCount(); ++k) {
            MolBond b = g.getBond(k);
            if ((b.getFlags() & MoleculeGraph.BOND_STEREO1_MASK) == 0) {
                continue;
            }
            // A wedge whose first atom is outside the graph is kept. Wavy bonds are cleared as
            // well as up and down ones.
            int i = g.indexOf(b.getAtom1());
            if (i >= 0 && !isStereoCenterCandidate(g, i)) {
                b.setFlags(0, MoleculeGraph.BOND_STEREO1_MASK);
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- cis/trans

    /** Whether the double bond between atoms i1 and i2 can be cis or trans. */
    static boolean canBeCT(MoleculeGraph g, int i1, int i2) {
        MolAtom a1 = g.getAtom(i1);
        MolAtom a2 = g.getAtom(i2);
        MolBond b = a1.getBondTo(a2);
        if (b == null || b.getType() != 2) {
            return false;
        }
        int bi = g.indexOf(b);
        // A double bond in an SSSR ring of fewer than 8 atoms cannot be cis or trans: cyclohexene
        // is rejected and cyclooctene passes.
        if (bi >= 0 && g.isRingBond(bi)) {
            for (int[] r : g.getSSSR()) {
                boolean has1 = false;
                boolean has2 = false;
                for (int x : r) {
                    has1 |= x == i1;
                    has2 |= x == i2;
                }
                if (has1 && has2 && r.length < 8) {
                    return false;
                }
            }
        }
        return ctEndOk(g, a1, a2) && ctEndOk(g, a2, a1);
    }

    private static boolean ctEndOk(MoleculeGraph g, MolAtom a, MolAtom other) {
        MolAtom[] lig = ligands(g, a);
        // This end must have one or two substituents besides the other end, counting implicit
        // hydrogens. Two explicit ones with equal invariants make both sides the same. A terminal
        // =CH2 passes this count but is rejected by the final test.
        int n = lig.length - 1 + hcount(a);
        if (n < 1 || n > 2) {
            return false;
        }
        if (lig.length - 1 == 2) {
            int[] gi = grinv(g);
            MolAtom x = null;
            for (MolAtom l : lig) {
                if (l == other) {
                    continue;
                }
                if (x == null) {
                    x = l;
                } else if (gi[g.indexOf(x)] == gi[g.indexOf(l)]) {
                    return false;
                }
            }
        }
        return hcount(a) < 2;
    }

    /**
     * Returns the cis/trans stereo of double bond b with respect to ligand a1 of its first end and
     * a4 of its second end: 64 cis, 128 trans, 192 either (wavy), 0 none.
     */
    static int stereo2(MoleculeGraph g, MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        if (b.getType() != 2) {
            return 0;
        }
        MolAtom x = b.getAtom1();
        MolAtom y = b.getAtom2();
        // If a1 is not bonded to the bond's first atom, the ends are swapped. A missing reference
        // defaults to the first other neighbour in the bond list, which may lie outside the graph.
        if (a1 != null && a1.getBondTo(x) == null) {
            MolAtom t = x;
            x = y;
            y = t;
        }
        if (a1 == null) {
            a1 = firstOther(x, y);
        }
        if (a4 == null) {
            a4 = firstOther(y, x);
        }
        if (a1 == null || a4 == null) {
            return 0;
        }
        if (grcheck) {
            int i1 = g.indexOf(x);
            int i2 = g.indexOf(y);
            if (i1 < 0 || i2 < 0 || !canBeCT(g, i1, i2)) {
                return 0;
            }
        }
        // Wavy bonds at either end and the crossed-bond flag are checked before any stored or
        // drawn geometry.
        if (isWavy(x, b) || isWavy(y, b) || (b.getFlags() & CTUNSPEC_FLAG) != 0) {
            return CT_EITHER;
        }
        if (g.getDim() == 0) {
            int f = b.getFlags() & CT_EITHER;
            if (f == 0 || f == CT_EITHER) {
                return f;
            }
            // stored relative to the reference ligands of the bond's first and second atom
            MolAtom l1 = (x == b.getAtom1()) ? a1 : a4;
            MolAtom l4 = (x == b.getAtom1()) ? a4 : a1;
            // Stored cis/trans refers to the bond's own reference atoms. If exactly one given
            // ligand differs from its reference, the XOR with 0xC0 swaps cis and trans; if both
            // differ, the value stays.
            boolean flip = (b.getCTAtom1() != l1) ^ (b.getCTAtom4() != l4);
            return flip ? (f ^ CT_EITHER) : f;
        }
        double[] v = {y.getX() - x.getX(), y.getY() - x.getY(), y.getZ() - x.getZ()};
        // Each cross product is the normal of the bond and one ligand, and parallel normals mean
        // the ligands are on the same side. For x = (0,0), y = (1,0), a1 = (-0.5,1) and a4 =
        // (1.5,1), both are (0,0,1), so d = 1 and the result is cis.
        double[] c1 = cross(v, new double[] {a1.getX() - x.getX(), a1.getY() - x.getY(), a1.getZ() - x.getZ()});
        double[] c4 = cross(v, new double[] {a4.getX() - y.getX(), a4.getY() - y.getY(), a4.getZ() - y.getZ()});
        double d = c1[0] * c4[0] + c1[1] * c4[1] + c1[2] * c4[2];
        // A ligand collinear with the double bond gives d near 0 and no answer.
        if (Math.abs(d) < 1e-6) {
            return 0;
        }
        return d > 0 ? CIS : TRANS;
    }

    private static MolAtom firstOther(MolAtom a, MolAtom not) {
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolAtom o = a.getBond(k).getOtherAtom(a);
            if (o != not) {
                return o;
            }
        }
        return null;
    }

    private static boolean isWavy(MolAtom a, MolBond db) {
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            // The double bond itself is excluded, and only wedges starting at this end count.
            if (b != db && b.getAtom1() == a
                    && (b.getFlags() & MoleculeGraph.BOND_STEREO1_MASK) == MoleculeGraph.BOND_STEREO1_MASK) {
                return true;
            }
        }
        return false;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
