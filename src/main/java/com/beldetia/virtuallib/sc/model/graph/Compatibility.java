package com.beldetia.virtuallib.sc.model.graph;

/**
 * Implementations are called with target indices first and query indices second; the matcher
 * relies on this order for both nodes and edges.
 */
public interface Compatibility {
	/**
	 * Interface to test compatibilities of nodes and edges in a way it allows
	 * values to depend on the another graphs nodes and edges.
	 * The first parameter always refers to the target, the second to the query.
	 * So the compatibility function is logically always of two variables. It is
	 * asymmetric: isCompatible(a, b) != isCompatible(b, a)
	 * @param target index of the target node (or edge)
	 * @param query index of the query node (or edge)
	 * @return true if the target and query items are compatible
	 */
	public boolean isCompatible(int target, int query);
}
