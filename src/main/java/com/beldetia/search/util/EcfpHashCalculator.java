package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Extended connectivity (ECFP-like) atom hash codes: starting from the given atom codes, each
 * round combines an atom's code with the sorted (bond code, neighbour code) pairs of its
 * neighbours, so after r rounds a code describes the atom's environment of radius r.
 */
public final class EcfpHashCalculator {

    private EcfpHashCalculator() {
    }

    public static int[] calculateExtendedAtomHashCodes(Molecule mol, int[] atomHashCodes, int[] bondHashCodes, int radius) {
        int n = mol.getAtomCount();
        // The input array is not modified. A radius of 0 returns a copy of it.
        int[] codes = atomHashCodes.clone();
        for (int r = 0; r < radius; r++) {
            int[] next = new int[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                // Bond j of the atom is paired with ligand j.
                long[] pairs = new long[a.getBondCount()];
                for (int j = 0; j < pairs.length; j++) {
                    int b = mol.indexOf(a.getBond(j));
                    int l = mol.indexOf(a.getLigand(j));
                    // Bonds outside bondHashCodes count as code 0.
                    int bondCode = b >= 0 && b < bondHashCodes.length ? bondHashCodes[b] : 0;
                    int ligandCode = l >= 0 ? codes[l] : 0;
                    // The mask stops a negative ligand code from overwriting the bond half of the
                    // pair.
                    pairs[j] = ((long) bondCode << 32) ^ (ligandCode & 0xffffffffL);
                }
                // Sorting makes the code independent of neighbour order.
                Arrays.sort(pairs);
                // Mixing in the round keeps equal codes from different rounds apart. Overflow
                // simply wraps.
                int h = codes[i] * 31 + r;
                for (long p : pairs) {
                    h = h * 1000003 ^ Long.hashCode(p);
                }
                next[i] = h;
            }
            // Each round reads only the previous round's codes.
            codes = next;
        }
        return codes;
    }
}
