package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Graph automorphisms of a molecule by backtracking: atoms map onto atoms of the same element,
 * charge and neighbour count, bonds onto bonds of the same type. At most {@link #MAX_MATCHES}
 * mappings are collected.
 */
public class SelfMatch implements SelfMatchInterface {

    /**
     * The search stops at this many mappings, so a highly symmetric molecule gets only part of
     * them.
     */
    public static final int MAX_MATCHES = 10000;

    private Molecule mol;
    private int[][] result;

    @Override
    public void setMol(Molecule mol) {
        this.mol = mol;
        result = null;
    }

    @Override
    public int[][] getResult() {
        if (result == null) {
            result = search();
        }
        return result;
    }

    private int[][] search() {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        // A bond type of 0 marks atom pairs without a bond, so missing bonds are compared too.
        int[][] bondType = new int[n][n];
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1()), j = mol.indexOf(bond.getAtom2());
            bondType[i][j] = bondType[j][i] = bond.getType();
        }
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            // Atomic number, charge + 16 and neighbour count are packed in 6-bit steps, e.g.
            // neutral carbon with 4 neighbours gives (6*64+16)*64+4 = 25604. The fields stay apart
            // only for charges -16..47 and fewer than 64 neighbours.
            inv[i] = ((long) a.getAtno() * 64 + (a.getCharge() + 16)) * 64 + ctab[i].length;
        }
        // breadth first order, so each atom after the first of its fragment has a mapped neighbour
        int[] order = new int[n];
        boolean[] seen = new boolean[n];
        int len = 0;
        for (int s = 0; s < n; s++) {
            if (!seen[s]) {
                seen[s] = true;
                order[len++] = s;
                // len grows inside this loop, so the queue is read while it is filled.
                for (int q = len - 1; q < len; q++) {
                    for (int nb : ctab[order[q]]) {
                        if (!seen[nb]) {
                            seen[nb] = true;
                            order[len++] = nb;
                        }
                    }
                }
            }
        }
        List<int[]> found = new ArrayList<int[]>();
        int[] map = new int[n];
        java.util.Arrays.fill(map, -1);
        // With no atoms, depth 0 already equals the order length, so one empty mapping is
        // returned.
        extend(0, order, map, new boolean[n], inv, bondType, found);
        return found.toArray(new int[0][]);
    }

    private void extend(int depth, int[] order, int[] map, boolean[] used, long[] inv, int[][] bt, List<int[]> found) {
        // Once the cap is reached every pending branch returns at once.
        if (found.size() >= MAX_MATCHES) {
            return;
        }
        if (depth == order.length) {
            // map is reused while backtracking, so each result must be a copy.
            found.add(map.clone());
            return;
        }
        int i = order[depth];
        // try the identity first so that it is the first mapping found
        for (int t = 0; t < order.length; t++) {
            // The candidate order is i first, then 0..i-1, then i+1..n-1, so each atom is tried
            // once. For i = 2 and n = 4 it is 2, 0, 1, 3.
            int c = t == 0 ? i : t <= i ? t - 1 : t;
            if (used[c] || inv[c] != inv[i]) {
                continue;
            }
            boolean ok = true;
            // Bond types to all atoms mapped so far must agree, so non-bonds stay non-bonds.
            for (int d = 0; d < depth && ok; d++) {
                int j = order[d];
                ok = bt[i][j] == bt[c][map[j]];
            }
            if (ok) {
                map[i] = c;
                used[c] = true;
                extend(depth + 1, order, map, used, inv, bt, found);
                // Undo the assignment so the next candidate starts from the same state.
                used[c] = false;
                map[i] = -1;
            }
        }
    }
}
