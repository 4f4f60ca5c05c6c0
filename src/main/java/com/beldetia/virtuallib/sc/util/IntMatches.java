/*
 * Static factories for IntMatch: an empty match, a builder, or a single pair made by of(target,
 * query).
 */
package com.beldetia.virtuallib.sc.util;

public final class IntMatches {
	
	private IntMatches() {}
	
	public static IntMatch empty() {
		return new IntMatchImpl(IntListSets.empty(),IntListSets.empty());
	}
	
	public static IntMatchBuilder builder() {
		return new IntMatchBuilderImpl();
	}
	
	public static IntMatch of(final int target,final int query) {
		return new IntMatchImpl(IntListSets.of(target),IntListSets.of(query));
	}

}
