package com.beldetia.search.util;

import beldetia.struc.MoleculeGraph;

import com.google.common.base.Optional;

/**
 * This class can be used to determine the length of the shortest path
 * between two atoms and to return a shortest path if atoms are connected. 
 * The shortest paths are computed by the breadth  first search algorithm.<br>
 * Usage of the <code>ShortestPath</code>:
 * <pre>Molecule m = ...<br>
 * ShortestPath p = new ShortestPath(m);<br>
 * p.areConnected(5, 10);
 * </pre>
 */
public final class ShortestPath {

	/**
	 * BreadthFirstSearches to compute shortest paths between any pairs of atoms,
	 * indexed by the starting atom.
	 */
	private final BreadthFirstSearch[] bfs;
	/**
	 * Create to find shortest paths using the breadth first search algorithm.
	 * @param mol the source molecule
	 * @throws NullPointerException if input graph is null
	 */
	public ShortestPath(MoleculeGraph mol) {
	    this(mol.getCtab());
	}

    /**
     * Create to find shortest paths using the breadth first search algorithm.
     * @param ctab connection table of the graph
     * @throws NullPointerException if input graph is null
     */
    public ShortestPath(int[][] ctab) {
        // Runs one full search from every atom up front: n searches on n atoms, trading memory and
        // build time for constant time queries afterwards.
        final int atomCount = ctab.length;
        bfs = new BreadthFirstSearch[atomCount];
        for (int i = 0; i < atomCount; i++) {
            bfs[i] = new BreadthFirstSearch(ctab);
            bfs[i].run(i);
        }
	}
	
	/**
	 * Reports if two atoms are connected.
	 * Atom indices are specified by their index returned by the molecule.
	 * @param a index of the starting atom
	 * @param b index of the final atom to be reached
	 * @return true if a path exists between the two specified atoms, 
	 * false otherwise.
	 */
	public boolean areConnected(int a, int b) {
		// Indices are not range checked here; an index outside 0 to atom count minus 1 throws
		// ArrayIndexOutOfBoundsException.
		return bfs[a].isReached(b);
	}
	
	/**
     * Gets the distance betwen two atoms, which the number of bonds of the
     * shortest path.
     * Atom indices are specified by their index returned by the molecule.
	 * @param a index of the starting atom
	 * @param b index of the final atom to be reached
	 * @return the distance between a and b if they are connected or 
	 * <code>Optional.absent()</code> if there is no connection between them.
	 * If the two atoms are equal, the distance will be zero.
	 */
	public Optional<Integer> getDistance(int a, int b) {
		final int dist = bfs[a].getDistance(b);
		// A negative distance means not reached; equal atoms give 0.
		if (dist >= 0) {
			return Optional.of(dist);
		}
		return Optional.absent();
	}
	
	/**
	 * Gets the shortest path between atoms a and b, if they are
	 * connected. Atom indices are specified by their index returned by the molecule.
	 * @param a index of the starting atom
	 * @param b index of the final atom to be reached
	 * @return an array of atom indices giving the path from a to b, including
	 * both atoms or <code>Optional.absent()</code> if there is no connection between them.
	 * If the two atoms are equal, the result will be a single atom (a == b).
	 */
	public Optional<int[]> getPath(int a, int b) {
		return bfs[a].getPath(b);
	}	
}
