/*
 * Collects target and query pairs one at a time, then produces an IntMatch.
 */
package com.beldetia.virtuallib.sc.util;

public interface IntMatchBuilder {
	void add(final int target,final int query);
	IntMatch build();
}
