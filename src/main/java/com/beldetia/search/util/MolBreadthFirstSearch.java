package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.google.common.base.Optional;

/**
 * A representation of the breadth first search algorithm, which extends
 * the {@link BreadthFirstSearch} class to accept {@link MolAtom} objects.
 *
 */
public final class MolBreadthFirstSearch extends BreadthFirstSearch {
    private final MoleculeGraph mol;

    /**
     * Creates an instance which will run on the specified molecule
     * @param mol The molecule to use in the search
     */
    public MolBreadthFirstSearch(MoleculeGraph mol) {
        // The connection table is taken once here; atoms added to the molecule later are not seen
        // by the search.
        super(mol.getCtab());
        this.mol = mol;
    }

    /**
     * Excludes the given atom from the search.
     * @param excludeAtom The atom to exclude
     */
    public void exclude(MolAtom excludeAtom) {
        exclude(mol.indexOf(excludeAtom));
    }

    /**
     * Starts the search from the given atom.
     * The search is finished when the molecule is exhausted.
     * @param sourceAtom The atom to start the search from
     */
    public void run(MolAtom sourceAtom) {
        // A target of -1 means no target, so the search runs until every reachable atom is
        // visited.
        run(mol.indexOf(sourceAtom), -1);
    }

    /**
     * Starts the search from the given atom.
     * The search is finished when the given target atom is reached or the molecule is exhausted.
     * @param sourceAtom The atom to start the search from
     * @param targetAtom The atom to be reached
     * @see BreadthFirstSearch#run(int, int)
     * @return True if the target has been reached, False otherwise
     */
    public boolean run(MolAtom sourceAtom, MolAtom targetAtom) {
        // Both atoms are mapped to indices of this molecule; they must belong to it.
        return run(mol.indexOf(sourceAtom), mol.indexOf(targetAtom));
    }

    /**
     * Checks if the given target atom has been reached by the search or not
     * @param targetAtom The target atom to check
     * @return True if the target atom has been reached by the search, False otherwise
     */
    public boolean isReached(MolAtom targetAtom) {
        return isReached(mol.indexOf(targetAtom));
    }

    /**
     * Returns the distance from the starting point of the search (or the last one, if the
     * search was started multiple times) to the specified target atom
     * @param targetAtom The target atom to check
     * @return An integer giving the number of bonds between the starting point of the
     * search and the target atom, or -1 if the target atom has not been reached by the search.
     */
    public int getDistance(MolAtom targetAtom) {
        return getDistance(mol.indexOf(targetAtom));
    }

    /**
     * Returns the path from the starting point of the search (or the last one, if the
     * search was started multiple times) to the specified target atom
     * @param targetAtom The target atom
     * @return An array of atom indices giving the path from the starting
     * atom to the target atom, including both atoms, or <code>Optional.absent()</code> if there is no path.
     */
    public Optional<int[]> getPath(MolAtom targetAtom) {
        return getPath(mol.indexOf(targetAtom));
    }
}
