/*
 * Accumulates pairs in two parallel builders, so the i-th target pairs with the i-th query. The
 * add method rejects a repeated target or query before it touches either builder, which keeps the
 * two lists the same length.
 */
package com.beldetia.virtuallib.sc.util;

public class IntMatchBuilderImpl implements IntMatchBuilder {
	
	final IntListSetBuilder q=IntListSets.buider();
	final IntListSetBuilder t=IntListSets.buider();
	
	IntMatchBuilderImpl(){
	}

	@Override
	public void add(final int target, final int query) {
		if (t.contains(target))
			throw new IllegalArgumentException("Target already contained " + target);
		if (q.contains(query))
			throw new IllegalArgumentException("Query already contained " + query);
		q.add(query);
		t.add(target);
	}

	@Override
	public IntMatch build() {
		return new IntMatchImpl(t.build(),q.build());
	}

}
