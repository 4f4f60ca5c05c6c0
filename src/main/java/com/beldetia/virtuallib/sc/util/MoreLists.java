/*
 * Returns a sorted copy of the list using the given comparator, and the input list is left
 * unchanged.
 */
package com.beldetia.virtuallib.sc.util;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class  MoreLists {
	private MoreLists() {}
	
	public static <T> List<T> createSorted(final List<T> list, final Comparator<? super T> c) {
		var ret = Lists.newArrayList(list);
		Collections.sort(ret, c);
		return ret;
	}

}
