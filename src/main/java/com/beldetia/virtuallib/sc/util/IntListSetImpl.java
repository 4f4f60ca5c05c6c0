/*
 * Holds a fixed sequence of distinct non-negative ints in two forms: an array in list order and a
 * BitSet with the same members. The array drives iteration, positional access, toString, hashing
 * and equality, and the BitSet drives membership tests, set algebra and the min/max and
 * missing-value queries. Derived sets from without, intersection and append get a fresh
 * order-preserving array plus a matching BitSet through the private constructor, and this same
 * instance is returned when nothing would change.
 */
package com.beldetia.virtuallib.sc.util;

import com.google.common.collect.AbstractIterator;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class IntListSetImpl implements IntListSet{
	
	final static long serialVersionUID = 0;

	private final BitSet backingBitSet;
	//elements in list order, same content as backingBitSet
	private final int[] backingInts;

	public IntListSetImpl(final BitSet bitset) {
		// The bitset is cloned so later changes by the caller cannot reach this set, and the array
		// is filled in ascending order: bits {1,4,7} give [1,4,7].
		this.backingBitSet = (BitSet) bitset.clone();
		this.backingInts = new int[this.backingBitSet.cardinality()];
		int p=0;
		for (int i = this.backingBitSet.nextSetBit(0); i >= 0; i = this.backingBitSet.nextSetBit(i+1)){
			this.backingInts[p++]=i;
		}
	}

	public IntListSetImpl(final int[] ints) {
		// The BitSet size is only a hint and grows for larger values. The first repeated value
		// throws, so [3,1,3] fails on the second 3, and a negative value throws from BitSet.get.
		this.backingBitSet = new BitSet(ints.length);
		this.backingInts = new int[ints.length];
		int p=0;
		for (var i : ints) {
			if (this.backingBitSet.get(i)){
				throw new IllegalArgumentException(("Value " + i) + " contained multipe times in "+Arrays.toString(ints));
			}
			this.backingBitSet.set(i);
			this.backingInts[p++]=i;
		}
	}

	public IntListSetImpl(final Collection<Integer> ints) {
		this.backingBitSet = new BitSet(ints.size());
		this.backingInts = new int[ints.size()];
		int p=0;
		// Unboxing each Integer means a null element throws NullPointerException.
		for (int i : ints) {
			if (this.backingBitSet.get(i)){
				throw new IllegalArgumentException(("Value " + i) + " contained multipe times in "+ints.toString());
			}
			this.backingBitSet.set(i);
			this.backingInts[p++]=i;
		}
	}

	/**
	 * Stores both arguments as given, without copying or checking, so callers must pass an array
	 * and a BitSet holding exactly the same values.
	 */
	private IntListSetImpl(final int[] ints, final BitSet bits) {
		this.backingInts = ints;
		this.backingBitSet=bits;
	}

	@Override
	public Iterator<Integer> iterator() {
		// Walks the array, so elements come in list order rather than ascending, and the Guava
		// AbstractIterator does not support remove.
		return new AbstractIterator<Integer>() {
			int pos = 0;

			@Override
			protected Integer computeNext() {
				if (pos >= backingInts.length)
					return endOfData();
				return backingInts[pos++];
			}
		};
	}
	
	@Override
	public String toString() {
		return Arrays.toString(this.backingInts);
	}
	
	@Override
	public boolean contains(final int i) {
		return this.backingBitSet.get(i);
	}
	
	@Override
	public boolean containsAll(final int[] elements) {
		for (var i : elements) {
			if (!this.backingBitSet.get(i))
				return false;
		}
		return true;
	}
	
	@Override
	public int size() {
		return this.backingInts.length;
	}
	
	@Override
	public boolean isEmpty() {
		return this.backingInts.length == 0;
	}
	
	@Override
	public void andNotTo(final BitSet b) {
		b.andNot(this.backingBitSet);
	}
	
	@Override
	public int hashCode() {
		// Hashing uses the array, so [1,2] and [2,1] hash and compare as different, while
		// equalElements compares membership only.
		return Arrays.hashCode(this.backingInts);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj instanceof IntListSetImpl)
			return Arrays.equals(this.backingInts, ((IntListSetImpl) obj).backingInts);
		if (!(obj instanceof IntListSet))
			return false;
		var other = (IntListSet) obj;
		if (other.size() != this.size())
			return false;
		// Other implementations are compared element by element in order, and an iterator that
		// runs out before its reported size is treated as a concurrent change.
		var it = other.iterator();
		for(int i=0;i<this.backingInts.length;i++) {
			if (!it.hasNext())
				throw new ConcurrentModificationException();
			if (this.backingInts[i]!=it.next())
				return false;
		}
		return true;
	}
	
	@Override
	public IntListSet without(final IntListSet other) {
		if (other.isEmpty())
			return this;
		else {
			// The other set clears its own members from a copy through andNotTo. An unchanged
			// cardinality means nothing was removed, and otherwise the array is filtered in list
			// order: [5,2,8] without {2,9} gives [5,8].
			BitSet selected = (BitSet) this.backingBitSet.clone();
			other.andNotTo(selected);
			if (selected.cardinality() == this.size())
				return this;
			else {
				int[] ret = new int[selected.cardinality()];
				int p = 0;
				for (var i : this.backingInts) {
					if (selected.get(i))
						ret[p++] = i;
				}
				return new IntListSetImpl(ret,selected);
			}
		}
	}
	
	@Override
	public boolean intersects(final BitSet other) {
		return this.backingBitSet.intersects(other);
	}

	@Override
	public boolean intersects(final IntListSet other) {
		// Hands this bitset to the other set, so the test works for any IntListSet implementation.
		return other.intersects(this.backingBitSet);
	}

	@Override
	public boolean intersects(final int[] other) {
		for (var o : other) {
			if (this.backingBitSet.get(o))
				return true;
		}
		return false;
	}

	@Override
	public int getFirst() {
		if (this.isEmpty())
			throw new NoSuchElementException("Empty");
		else
			return this.backingInts[0];
	}

	@Override
	public IntListSet without(final int value) {
		if (!this.contains(value))
			return this;
		else {
			// The value is known to be present, so the new array is exactly one shorter: [5,2,8]
			// without 2 gives [5,2,8] minus 2, which is [5,8].
			int[] ret = new int[this.backingInts.length - 1];
			int p = 0;
			for (var i : this.backingInts) {
				if (i != value) {
					ret[p++] = i;
				}
			}
			BitSet rbs = (BitSet) this.backingBitSet.clone();
			rbs.clear(value);
			return new IntListSetImpl(ret, rbs);
		}
	}

	@Override
	public BitSet toBitSet() {
		return (BitSet) this.backingBitSet.clone();
	}

	@Override
	public IntListSet ascending() {
		// Rebuilds from the bitset, which gives the same members in ascending order.
		return IntListSets.of(this.backingBitSet);
	}

	@Override
	public int indexOf(final int value) {
		for (int i = 0;i<this.backingInts.length;i++) {
			if (this.backingInts[i]==value)
				return i;
		}
		return -1;
	}
	
	@Override
	public IntListSet lookupMultiple(final IntListSet values) {
		// Maps each value to its position in this list, following the order of values: this
		// [5,2,8] with values [8,5] collects 2 then 0, and any absent value throws.
		var b = IntListSets.buider();
		for (var i : values) {
			var ii = this.indexOf(i);
			if (ii<0)
				throw new NoSuchElementException("Value not found "+i);
			else
				b.add(ii);
		}
		return b.build();
	}
	
	@Override
	public int[] toIntArray() {
		var ret = new int[this.backingInts.length];
		System.arraycopy(this.backingInts, 0, ret, 0, ret.length);
		return ret;
	}

	@Override
	public void andTo(final BitSet b) {
		b.and(this.backingBitSet);
	}

	@Override
	public IntListSet intersection(final IntListSet other) {
		if (!this.intersects(other))
			return IntListSets.empty();
		else {
			// The result keeps this set's order: [5,2,8] intersected with {8,2,3} gives [2,8].
			var nb = (BitSet)this.backingBitSet.clone();
			other.andTo(nb);
			var ni=new int[nb.cardinality()];
			int p=0;
			for(var i:this.backingInts)
				if (nb.get(i))
					ni[p++]=i;
			return new IntListSetImpl(ni,nb);
		}
	}
	
	@Override
	public IntListSet intersection(final int[] other) {
		if (!this.intersects(other))
			return IntListSets.empty();
		else {
			// Repeats in other are harmless here because they only set the same bit again.
			var nb = new BitSet();
			for(var i:other)
				nb.set(i);
			nb.and(this.backingBitSet);
			var ni=new int[nb.cardinality()];
			int p=0;
			for(var i:this.backingInts)
				if (nb.get(i))
					ni[p++]=i;
			return new IntListSetImpl(ni,nb);
		}
	}

	@Override
	public int get(final int index) {
		return this.backingInts[index];
	}

	@Override
	public void orTo(final BitSet b) {
		b.or(this.backingBitSet);
	}

	@Override
	public void copyIntsTo(final int[] target,final int destPos) {
		System.arraycopy(backingInts, 0, target, destPos, this.backingInts.length);
	}
	
	@Override
	public IntListSet append(final IntListSet other) {
		if (other.isEmpty())
			return this;
		else if (this.intersects(other))
			throw new IllegalArgumentException("Duplicate elements: "+this.intersection(other).toString());
		else {
			// The other set's elements go after this set's in their own order, so [5,2] appended
			// with [1] gives [5,2,1].
			var nb=this.toBitSet();
			other.orTo(nb);
			var ni=new int[this.size()+other.size()];
			this.copyIntsTo(ni, 0);
			other.copyIntsTo(ni, this.size());
			return new IntListSetImpl(ni,nb);
		}
	}
	
	@Override
	public void checkNoIntersection(final IntListSet other, final String messagePrefix) {
		if (this.intersects(other))
			throw new IllegalArgumentException(messagePrefix+" "
			+this.intersection(other).toString());
	}

	@Override
	public int smallestMissingItem(final int start) {
		// Returns the first absent value at or after start, so {0,1,3} from 0 gives 2.
		return this.backingBitSet.nextClearBit(start);
	}

	@Override
	public int smallestPresentItem(final int start) {
		return this.backingBitSet.nextSetBit(start);
	}

	@Override
	public Iterator<Integer> iterateMissings(final int limit) {
		return new AbstractIterator<Integer>() {
			// Yields absent values below limit in ascending order. With {0,2} and limit 4, i
			// starts at 1, then the iterator yields 1 and 3 and stops at 4.
			private int i = IntListSetImpl.this.backingBitSet.nextClearBit(0);

			@Override
			protected Integer computeNext() {
				var ret = i;
				if (i >= limit)
					return endOfData();
				else {
					i = IntListSetImpl.this.backingBitSet.nextClearBit(i + 1);
					return ret;
				}
			}

		};
	}

	@Override
	public boolean bitSetEquals(final BitSet b) {
		return this.backingBitSet.equals(b);
	}

	@Override
	public boolean equalElements(final IntListSet other) {
		return other.bitSetEquals(this.backingBitSet);
	}

	@Override
	public int max() {
		// length() is the highest set bit plus one, so {2,9} gives 9.
		if (this.backingBitSet.isEmpty())
			throw new NoSuchElementException("Empty");
		else
			return this.backingBitSet.length()-1;
	}
	
	@Override
	public int maxOr(final int valueForEmpty) {
		return this.backingBitSet.isEmpty() ? valueForEmpty : 
			this.backingBitSet.length()-1;
	}
	
	@Override
	public boolean containsAll(final BitSet elements) {
		// The clone leaves the caller's BitSet untouched, and any bit left after removing this
		// set's bits is a missing element.
		var b = (BitSet)elements.clone();
		b.andNot(this.backingBitSet);
		return b.isEmpty();
	}

	@Override
	public boolean containsAll(final IntListSet elements) {
		for (var i:elements)
			if (!this.contains(i))
				return false;
		return true;
	}
}
