package com.beldetia.markush.util;

import beldetia.common.util.IntVector;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;
import com.beldetia.search.util.GenericQueryAtomHandler;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.apache.commons.lang.ArrayUtils;

/**
 * Finds the hydrogen expansions of atoms/fragments.
 */
public class HydrogenExpansionFinder {

    private HydrogenExpansionFinder() {
        // prevents instantiation
    }

    /**
     * Finds the hydrogen expansions of the atom specified by 'atomIndex'.
     * Exactly 1 atom index will be returned, if the atom at {@code atomIndex} can be a
     * hydrogen (H) atom. Otherwise the path of atom indices from {@code atomIndex} to an atom
     * that can be H (through R-group definitions and xH atoms) is returned.
     * Returns an empty array, if no such path is found.
     *
     * @param mol the fragment to search in
     * @param atomIndex the index of the atom to find hydrogen expansions for
     * @return the array of the found atoms' indices, may be empty, but not null
     */
    public static int[] findHydrogenPath(Molecule mol, int atomIndex) {
        if (canBeHydrogen(mol.getAtom(atomIndex))) {
            return new int[]{atomIndex};
        }
        // 138 is the atom number of xH; a lone xH at the start could stand for carbon, so it is
        // not counted as a hydrogen.
        if (mol.getAtom(atomIndex).getAtno() == 138) { // xH atom
            // can't be sure that this atom is not C
            return ArrayUtils.EMPTY_INT_ARRAY;

        }
        if (!(mol instanceof RgMolecule)) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        // finds the hydrogen expansions of a fragment
        // using breadth first search
        RgMolecule rgMol = (RgMolecule) mol;
        // Indices are taken in the graph union because R-group member atoms lie beyond the
        // scaffold atom count.
        int[] parent = new int[rgMol.getGraphUnion().getAtomCount()];
        Arrays.fill(parent, -1);
        // A root is its own parent, which is how getHydrogenPath knows to stop.
        parent[atomIndex] = atomIndex;
        Queue<Integer> queue = new ArrayDeque<Integer>();
        queue.add(atomIndex);
        while (!queue.isEmpty()) {
            int index = queue.poll();
            MolAtom atom = rgMol.getAtom(index);
            if (canBeHydrogen(atom)) {
                return getHydrogenPath(index, parent);
            }
            for (int childIndex : getChildAtoms(rgMol, atom)) {
                // A parent value of -1 means not yet visited, so each atom joins the queue at most
                // once.
                if (parent[childIndex] == -1) {
                    parent[childIndex] = index;
                    queue.add(childIndex);
                }
            }
        }
        return ArrayUtils.EMPTY_INT_ARRAY;
    }

    // finds child atoms of the tree traversal algorithm;
    // children of an R-atom are collected from its R-group definition
    // child of an xH atom is the first ligand of that atom
    // other atoms have no children
    private static int[] getChildAtoms(RgMolecule rgMol, MolAtom atom) {
        if (atom.getAtno() == 134) { // R-atom
            return getRGroupChildAtoms(rgMol, atom.getRgroup());
        } else if (atom.getAtno() == 138 && atom.getBondCount() == 1) { // xH atom
            // An xH atom reached through a fragment is followed to its single neighbor.
            return new int[] {rgMol.indexOf(atom.getLigand(0))};
        } else {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
    }

    // ignores longer fragments while collecting the child atoms of an R-atom;
    // from two-atom fragments only the xH atoms are collected
    private static int[] getRGroupChildAtoms(RgMolecule rgMol, int rgId) {
        int rgIndex = rgMol.findRgroupIndex(rgId);
        // An undefined R-group cannot be shown to contain hydrogen.
        if (rgIndex < 0) {
            return ArrayUtils.EMPTY_INT_ARRAY; // can't be proved to be natural H
        }
        IntVector vector = new IntVector();
        for (int k = 0; k < rgMol.getRgroupMemberCount(rgIndex); k++) {
            Molecule fragment = rgMol.getRgroupMember(rgIndex, k);
            int atomCount = fragment.getAtomCount();
            if (atomCount == 1) {
                vector.add(rgMol.indexOf(fragment.getAtom(0)));
            } else if (atomCount == 2) {
                // In a two-atom fragment only its xH atoms are followed, since they may lead on to
                // an H.
                if (fragment.getAtom(0).getAtno() == 138) {
                    vector.add(rgMol.indexOf(fragment.getAtom(0)));
                }
                if (fragment.getAtom(1).getAtno() == 138) {
                    vector.add(rgMol.indexOf(fragment.getAtom(1)));
                }
            }
        }
        return vector.isEmpty() ? ArrayUtils.EMPTY_INT_ARRAY : vector.toArray();
    }

    // builds the path from the root to the specified node using the parent links
    private static int[] getHydrogenPath(int lastIndex, int[] parent) {
        IntVector vector = new IntVector();
        vector.add(lastIndex);
        // The parent links are walked back to the root, then reversed so the path runs from the
        // start atom to the H; a parent chain of 5 <- 3 <- 0 gives {0, 3, 5}.
        for (int i = lastIndex; i != parent[i]; i = parent[i]) {
            vector.add(parent[i]);
        }
        vector.reverse();
        return vector.toArray();
    }

    // checks only the simplest cases
    static boolean canBeHydrogen(MolAtom atom) {
        return atomTypeCanBeH(atom)
                && canHaveSingleBond(atom)
                && atom.getCharge() == 0
                && atom.getMassno() == 0
                && atom.getRadicalValue() == AtomProperty.Radical.NO_RADICAL;
    }

    private static boolean atomTypeCanBeH(MolAtom atom) {
        // Atom numbers up to 109 are real elements, so only atom number 1 can be H.
        if (atom.getAtno() <= 109) {
            return atom.getAtno() == 1; // 'H' can be proved without performing atom type classification
        }
        // if the atom type could be determined from the symbol,
        // then the expensive classification logic is called only if the atom type can be true for H
        return (atom.getAtno() == 128 || atom.getAtno() == 129
                || GenericQueryAtomHandler.fromSymbol(atom.getSymbol()) != null)
                && AtomTypeClassifier.isHydrogen(atom).canBeTrue();
    }

    private static boolean canHaveSingleBond(MolAtom atom) {
        // Zero bonds, or one bond that may be single, is needed for H; && binds tighter than ||.
        return atom.getBondCount() == 0 || atom.getBondCount() == 1
                && new BondTypeClassifier(false).isSingle(atom.getBond(0)).canBeTrue();
    }

}
