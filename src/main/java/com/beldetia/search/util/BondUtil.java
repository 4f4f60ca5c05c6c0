package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Bond helpers.
 */
public final class BondUtil {

    private static final int CIS = 0x40;
    private static final int TRANS = 0x80;

    private BondUtil() {
    }

    /**
     * A hash of the cis/trans configurations of the double bonds: for each double bond with
     * a configuration, the sorted elements of its two ends and whether the heaviest neighbours
     * are cis or trans; the same structure drawn differently gives the same value.
     */
    public static int calculateDoubleBondStereoHash(Molecule mol) {
        int[] codes = new int[mol.getBondCount()];
        int n = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() != MolBond.DOUBLE) {
                continue;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            MolAtom r1 = heaviestOther(a1, a2);
            MolAtom r2 = heaviestOther(a2, a1);
            // A double bond end with no other neighbour has no reference atom and no
            // configuration, so the bond is skipped.
            if (r1 == null || r2 == null) {
                continue;
            }
            // Only the CIS and TRANS flags are kept. Bonds with neither are skipped.
            int st = mol.getStereo2(b, r1, r2) & (CIS | TRANS);
            if (st == 0) {
                continue;
            }
            int e1 = Math.min(a1.getAtno(), a2.getAtno());
            int e2 = Math.max(a1.getAtno(), a2.getAtno());
            // C=C with two carbon references and CIS gives ((6*131+6)*131+12)*3+1 = 311293.
            // Ordering the ends makes the code independent of bond direction.
            codes[n++] = ((e1 * 131 + e2) * 131 + r1.getAtno() + r2.getAtno()) * 3 + (st == CIS ? 1 : 2);
        }
        int[] used = Arrays.copyOf(codes, n);
        // Sorting makes the hash independent of bond order.
        Arrays.sort(used);
        return Arrays.hashCode(used);
    }

    private static MolAtom heaviestOther(MolAtom a, MolAtom exclude) {
        MolAtom best = null;
        for (int j = 0; j < a.getLigandCount(); j++) {
            MolAtom l = a.getLigand(j);
            // On equal atomic numbers the first ligand found is kept.
            if (l != exclude && (best == null || l.getAtno() > best.getAtno())) {
                best = l;
            }
        }
        return best;
    }
}
