/*
 * Decides whether a substructure hit of a core in a molecule can be used for R-group
 * decomposition, and which core atoms block it. Each hit maps core atom indices to molecule atom
 * indices, and a reverse map sends molecule atoms back to core atoms, with negative entries
 * marking unmatched atoms. Three checks collect the conflicting core atoms. The first finds core
 * atoms whose outside neighbours are joined to each other, the second finds molecule bonds between
 * matched atoms with no bond in the core, and the third finds list atoms where some listed element
 * breaks valence. A hit is feasible when no core atom conflicts.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.BreadthFirstSearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DecompositionChecker {

    private DecompositionChecker() {
    }

    /**
     * Stops at the first hit with no conflicts, so it avoids enumerating every hit.
     */
    static boolean hasFeasibleHit(Molecule core, Molecule mol, MarkushComposerOptions options) {
        SubstructureSearch searcher = initSearcher(core, mol, options);
        while (searcher.hasNextHit()) {
            if (findConflictingAtoms(core, mol, searcher.nextHit()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every conflict-free hit, or an empty list when the core has no hit or every hit has
     * a conflict.
     */
    static List<int[]> findFeasibleHits(Molecule core, Molecule mol, MarkushComposerOptions options) {
        List<int[]> result = new ArrayList<int[]>();
        SubstructureSearch searcher = initSearcher(core, mol, options);
        for (int[] hit : searcher.findAllHits()) {
            if (findConflictingAtoms(core, mol, hit).isEmpty()) {
                result.add(hit);
            }
        }
        return result;
    }

    /**
     * Returns the smallest conflict set over all hits; on equal sizes the first hit found wins.
     */
    static Set<Integer> findConflictingAtoms(Molecule core, Molecule mol, MarkushComposerOptions options) {
        Set<Integer> result = null;
        SubstructureSearch searcher = initSearcher(core, mol, options);
        for (int[] hit : searcher.findAllHits()) {
            Set<Integer> atoms = findConflictingAtoms(core, mol, hit);
            if (result == null || atoms.size() < result.size()) {
                result = atoms;
            }
        }
        if (result == null) {
            // No hit at all leaves the result null, which is reported as an error rather than as
            // an empty set.
            throw new IllegalArgumentException("Core is not found in the given molecule.");
        } else {
            return result;
        }
    }

    private static Set<Integer> findConflictingAtoms(Molecule core, Molecule mol, int[] hit) {
        Set<Integer> result = new HashSet<Integer>();
        // The reverse map is sized to the molecule, so every neighbour index found in the
        // connection table can be looked up.
        int[] reverseHit = ComposerUtils.calculateReverseHitMap(hit, mol.getAtomCount());
        collectBridgingConnectionConflicts(core, mol, hit, reverseHit, result);
        collectChordBondConflicts(core, mol, hit, reverseHit, result);
        collectListAtomConflicts(core, mol, hit, result);
        return result;
    }

    private static SubstructureSearch initSearcher(Molecule core, Molecule mol, MarkushComposerOptions options) {
        SubstructureSearch searcher = new SubstructureSearch(ComposerUtils.DEFAULT_SSS_OPTIONS);
        searcher.setMolecules(core, mol);
        return searcher;
    }

    private static void collectBridgingConnectionConflicts(Molecule core, Molecule mol, int[] hit, int[] revHit,
            Set<Integer> result) {
        int[][] ctab = mol.getCtab();
        // Checks each matched atom once, and records the core index, not the molecule index.
        for (int coreAtom = 0; coreAtom < hit.length; coreAtom++) {
            int atom = hit[coreAtom];
            if (hasConnectedUnmatchedNeighbors(atom, ctab, revHit)) {
                result.add(coreAtom);
            }
        }
    }

    private static boolean hasConnectedUnmatchedNeighbors(int atom, int[][] ctab, int[] revHit) {
        // An atom with fewer than two neighbours cannot have two outside neighbours.
        if (ctab[atom].length < 2) {
            return false;
        } else {
            IntVector neighbors = getUnmatchedNeighbors(atom, ctab, revHit);
            // Two or more outside neighbours conflict only if some path joins them without passing
            // through this atom, which would make one substituent attach to the core more than
            // once.
            return neighbors.size() < 2 ? false : findConnectedNeighbors(atom, ctab, neighbors);
        }
    }

    private static IntVector getUnmatchedNeighbors(int atom, int[][] ctab, int[] revHit) {
        IntVector result = new IntVector();
        for (int neighbor : ctab[atom]) {
            if (revHit[neighbor] < 0) {
                result.add(neighbor);
            }
        }
        return result;
    }

    private static boolean findConnectedNeighbors(int atom, int[][] ctab, IntVector neighbors) {
        BreadthFirstSearch bfs = new BreadthFirstSearch(ctab);
        // Excluding the atom blocks the trivial path through it; each pair of neighbours is tried
        // until one connects.
        bfs.exclude(atom);
        for (int i = 0; i < neighbors.size(); i++) {
            for (int j = i + 1; j < neighbors.size(); j++) {
                if (bfs.run(neighbors.get(i), neighbors.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectChordBondConflicts(Molecule core, Molecule mol, int[] hit, int[] revHit,
            Set<Integer> result) {
        int[][] ctab = mol.getCtab();
        for (int atom1 : hit) {
            int coreAtom1 = revHit[atom1];
            for (int atom2 : ctab[atom1]) {
                int coreAtom2 = revHit[atom2];
                // The atom2 > atom1 test visits each bond once, and only bonds whose both ends are
                // matched are checked for a core counterpart.
                if (atom2 > atom1 && revHit[atom2] >= 0) {
                    if (!areAdjacent(core, coreAtom1, coreAtom2)) {
                        result.add(selectChordBondConflictAtom(core, coreAtom1, coreAtom2));
                    }
                }
            }
        }
    }

    private static boolean areAdjacent(Molecule core, int i, int j) {
        return core.getAtom(i).getBondTo(core.getAtom(j)) != null;
    }

    /**
     * Blames the non-attachment end when one end is an R-group attachment atom; otherwise it
     * blames the end with fewer core bonds, and i on a tie.
     */
    private static int selectChordBondConflictAtom(Molecule core, int i, int j) {
        MolAtom a1 = core.getAtom(i);
        MolAtom a2 = core.getAtom(j);
        if (a1.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
            return j;
        } else if (a2.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
            return i;
        } else {
            return a1.getBondCount() <= a2.getBondCount() ? i : j;
        }
    }

    private static void collectListAtomConflicts(Molecule core, Molecule mol, int[] hit, Set<Integer> result) {
        // 128: atom list query atoms
        List<MolAtom> listAtoms = MoleculeUtils.collectAtoms(core, MolAtom.LIST);
        if (listAtoms.isEmpty()) {
            return;
        }

        // The clone takes the element changes below, so the caller's molecule is left as it was.
        Molecule molClone = mol.clone();
        molClone.setValenceCheckEnabled(true);
        for (MolAtom listAtom : listAtoms) {
            int listAtomIndex = core.indexOf(listAtom);
            if (hasListAtomConflict(molClone, hit[listAtomIndex], listAtom)) {
                result.add(listAtomIndex);
            }
        }
    }

    /**
     * Tries each listed element on the matched atom; a single element that causes a valence error
     * is enough for a conflict.
     */
    private static boolean hasListAtomConflict(Molecule molClone, int atomIndex, MolAtom listAtom) {
        MolAtom matchedAtom = molClone.getAtom(atomIndex);
        for (int z : listAtom.getList()) {
            matchedAtom.set(new MolAtom(z));
            matchedAtom.valenceCheck();
            if (matchedAtom.hasValenceError()) {
                return true;
            }
        }
        return false;
    }
}
