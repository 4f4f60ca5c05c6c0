package com.beldetia.virtuallib.sc.util;

/**
 * Pairs of query and target items. Each side holds no duplicates, and entries at the same position
 * belong together.
 */
public interface IntMatch extends Iterable<IntMatch.Entry>{

	public interface Entry {
		int q();

		int t();
	}
	
	IntListSet query();
	
	IntListSet target();
	
	/**
	 * 
	 * @param target
	 *            a target item
	 * @return the query item or -1 if no query is hit by the target
	 */
	int query(final int target);
	
	int target(final int query);
	
	int size();
	
	boolean isEmpty();
	
	IntMatch append(final IntMatch another);
	
	IntMatch append(final int target,final int query);
}
