/*
 * Static factories for IntListSet values and builders, plus helpers that derive int lists or keyed
 * maps from arbitrary iterables. Every set made here is an IntListSetImpl, so array and collection
 * inputs that repeat a value are rejected, while bitset inputs come out in ascending order.
 */
package com.beldetia.virtuallib.sc.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class IntListSets {
	
	private IntListSets() {}
	
	/**
	 * The bitset is copied; the elements are in ascending order.
	 * @param b a bitset
	 * @return an aggregate
	 */
	public static IntListSet of(final BitSet b) {
		return new IntListSetImpl(b);
	}
	
	public static IntListSet of(final int[] a) {
		return new IntListSetImpl(a);
	}
	
	public static IntListSet of(final Collection<Integer> i) {
		return new IntListSetImpl(i);
	}
	
	public static IntListSet of(final int i) {
		return new IntListSetImpl(new int[] {i});
	}
	
	public static IntListSetBuilder buider() {
		return new IntListSetBuilderImpl();
	}
	
	public static IntListSetBuilder builder(final BitSet b) {
		return new IntListSetBuilderImpl(b);
	}
	
	public static IntListSet empty() {
		return new IntListSetImpl(new int[0]);
	}
	
	/**
	 * first(3) gives [0,1,2], and a count of 0 goes straight to an empty set.
	 */
	public static IntListSet first(final int count) {
		if (count==0)
			return IntListSets.empty();
		else {
			var b = new BitSet(count);
			b.set(0, count);
			return of(b);
		}
	}
	
	/**
	 * Applies f to each non-null item and collects the ints in iteration order. With unique set, a
	 * repeated value throws and names the item that produced it, and otherwise every value is
	 * passed to the builder's add.
	 */
	private static <T> IntListSet harvest(final Iterable<T> c, 
			final Function<T, Integer> f, final boolean unique) {
		var ret = buider();
		for (var t : c) {
			Preconditions.checkNotNull(t);
			final int i = f.apply(t);
			if (unique && ret.contains(i))
				throw new IllegalArgumentException("Value " + i + " is not unique; originated from "
						+ t.toString());
			else
				ret.add(i);
		}
		return ret.build();
	}

	public static <T> IntListSet harvestUnique(final Iterable<T> c, final Function<T, Integer> f) {
		return harvest(c, f, true);
	}

	public static <T> IntListSet harvestShared(final Iterable<T> c, final Function<T, Integer> f) {
		return harvest(c, f, false);
	}

	/**
	 * Keys each item by f's result in iteration order, and null items or keys throw. A key seen
	 * twice throws here, so the message names the repeated key.
	 */
	public static <I, T> ImmutableMap<I, T> harvestIndexedMapping(final Iterable<T> c,
			final Function<T, I> f) {
		Set<I> indexes = new HashSet<I>();
		final var ret = new ImmutableMap.Builder<I, T>();
		for (var t : c) {
			Preconditions.checkNotNull(t);
			final var i = f.apply(t);
			Preconditions.checkNotNull(i);
			if (indexes.contains(i))
				throw new IllegalArgumentException("Index "+i+" is already present");
			else {
				indexes.add(i);
				ret.put(i, t);
			}
		}
		return ret.build();
	}

	public static Iterable<Integer> missings(final IntListSet s, final int limit) {
		return new Iterable<Integer>() {
			@Override
			public Iterator<Integer> iterator() {
				return iterateMissing(s, limit);
			}
		};
	}
	/**
	 * Walks the gaps through the IntListSet interface, so it works for any implementation, and
	 * each call to iterator() on missings starts again from 0.
	 */
	public static Iterator<Integer> iterateMissing(final IntListSet s, final int limit) {
		return new AbstractIterator<Integer>() {
			private int i = s.smallestMissingItem(0);

			@Override
			protected Integer computeNext() {
				var ret = i;
				if (ret >= limit)
					return endOfData();
				else {
					i = s.smallestMissingItem(i + 1);
					return ret;
				}
			}

		};
	}

}
