package com.beldetia.virtuallib.sc.model.graph;

import com.beldetia.virtuallib.sc.util.IntListSet;

import java.util.Iterator;

/**
 * A small helper interface containing essential information about some
 * connectivity: nodes, edges and their adjacency tables.
 */
public interface Connectivity {
	

	/**
	 * An edge between two nodes, identified by its index in the connectivity.
	 */
	interface Edge {
		int n1();

		int n2();

		int otherNode(int n);
		
		int index();

		int[] nodes();
	}

	int nodeCount();

	int edgeCount();

	/**
	 * Adjacency rows, one per node; etab rows are parallel, so etab[a][k] is the edge to neighbour
	 * ctab[a][k].
	 */
	int[][] ctab();

	int[][] etab();

	int[] eNode1();

	int[] eNode2();

	/**
	 * Returns the edge index joining a1 and a2, or -1 when they are not adjacent.
	 */
	int lookupEdge(int a1, int a2);

	IntListSet neighborNodes(int i);
	
	Iterable<Edge> edges();

	Iterator<Edge> iterateEdges();
}
