package com.beldetia.search.mcs;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.McsSearchUtil;

import java.util.Arrays;

/**
 * One maximum common substructure of a query and a target: the atom and bond mappings between
 * them (index -1 for an unmatched atom or bond) and the measures derived from them.
 */
public final class McsSearchResult {

    private final Molecule query;
    private final Molecule target;
    private final int[] atomMapping;
    private final int[] atomReverseMapping;
    private final int[] bondMapping;
    private final int[] bondReverseMapping;
    private final int atomCount;
    private final int bondCount;

    /** A result of the given mappings by query index; the reverse mappings are derived. */
    McsSearchResult(Molecule query, Molecule target, int[] atomMapping, int[] bondMapping) {
        this.query = query;
        this.target = target;
        this.atomMapping = atomMapping;
        this.bondMapping = bondMapping;
        // Each mapped value must be below the target count, or this throws. If two query indexes
        // map to one target index, the later one is kept.
        atomReverseMapping = reverse(atomMapping, target.getAtomCount());
        bondReverseMapping = reverse(bondMapping, target.getBondCount());
        atomCount = countMapped(atomMapping);
        bondCount = countMapped(bondMapping);
    }

    private static int[] reverse(int[] map, int n) {
        int[] r = new int[n];
        Arrays.fill(r, -1);
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 0) {
                r[map[i]] = i;
            }
        }
        return r;
    }

    private static int countMapped(int[] map) {
        int n = 0;
        for (int m : map) {
            if (m >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Target atom index by query atom index, -1 for an unmatched query atom. */
    public int[] getAtomMapping() {
        return atomMapping;
    }

    /** Query atom index by target atom index, -1 for an unmatched target atom. */
    public int[] getAtomReverseMapping() {
        return atomReverseMapping;
    }

    /** Target bond index by query bond index, -1 for an unmatched query bond. */
    public int[] getBondMapping() {
        return bondMapping;
    }

    /** Query bond index by target bond index, -1 for an unmatched target bond. */
    public int[] getBondReverseMapping() {
        return bondReverseMapping;
    }

    public int getAtomCount() {
        return atomCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    /** The number of connected fragments of the common substructure. */
    public int getFragmentCount() {
        // Union-find over query atoms: each mapped atom starts as its own fragment.
        int[] parent = new int[atomMapping.length];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        // Each mapped bond that joins two separate sets lowers the count by one. For example, 4
        // atoms and 2 bonds in one chain give 2 fragments.
        int fragments = atomCount;
        for (int b = 0; b < bondMapping.length; b++) {
            if (bondMapping[b] >= 0) {
                MolBond bond = query.getBond(b);
                int r1 = root(parent, query.indexOf(bond.getAtom1()));
                int r2 = root(parent, query.indexOf(bond.getAtom2()));
                if (r1 != r2) {
                    parent[r1] = r2;
                    fragments--;
                }
            }
        }
        return fragments;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points the node at its grandparent, which keeps later
            // lookups short.
            i = parent[i] = parent[parent[i]];
        }
        return i;
    }

    /**
     * The Tanimoto similarity of the two molecules over atoms and bonds: the size of the common
     * substructure divided by the size of their union, 1 for two empty molecules.
     */
    public float getSimilarity() {
        return (float) similarity(atomCount + bondCount, query.getAtomCount() + query.getBondCount(),
                target.getAtomCount() + target.getBondCount());
    }

    static double similarity(int common, int querySize, int targetSize) {
        int union = querySize + targetSize - common;
        // Union is zero only when both molecules are empty. Example: common 10, query 12, target
        // 20 gives union 22 and 10/22 ≈ 0.455.
        return union == 0 ? 1 : (double) common / union;
    }

    /** One minus {@link #getSimilarity()}. */
    public float getDissimilarity() {
        // Computed from the float similarity, so rounding follows it.
        return 1 - getSimilarity();
    }

    /**
     * The common substructure as a molecule: the matched atoms and bonds of the target, in the
     * target's order.
     */
    public Molecule getAsMolecule() {
        // The reverse mappings are indexed by target atom and bond, which is the layout
        // getMatchingSubstructure reads.
        return McsSearchUtil.getMatchingSubstructure(target, atomReverseMapping, bondReverseMapping);
    }
}
