/*
 * Pairs two equally sized IntListSets position by position, so the i-th target matches the i-th
 * query in both directions. A lookup finds a value's index in one list and reads the other list at
 * that index. append rejects overlap on either side and concatenates both lists into a new
 * instance.
 */
package com.beldetia.virtuallib.sc.util;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

class IntMatchImpl implements IntMatch {
	
	private final IntListSet q;
	private final IntListSet t;
	
	IntMatchImpl(final IntListSet t, final IntListSet q) {
		if (q.size()!=t.size())throw new IllegalArgumentException("Size mismatch. Query size: "
				+q.size()+" target size: "+t.size());
		this.q=q;
		this.t=t;
	}

	@Override
	public IntListSet query() {
		return this.q;
	}

	@Override
	public IntListSet target() {
		return this.t;
	}
	
	@Override
	public String toString() {
		return "T: "+this.t+" Q: "+this.q;
	}

	@Override
	public int query(final int target) {
		// With targets [4,7] and queries [1,9], query(7) finds index 1 and returns 9, and an
		// unknown target gives -1.
		var i=this.t.indexOf(target);
		if (i<0)
			return -1;
		else
			return this.q.get(i);
	}

	@Override
	public int target(final int query) {
		var i=this.q.indexOf(query);
		if (i<0)
			return -1;
		else
			return this.t.get(i);
	}

	@Override
	public boolean isEmpty() {
		return q.isEmpty();
	}

	@Override
	public int size() {
		return q.size();
	}

	@Override
	public IntMatch append(final IntMatch another) {
		// Queries are checked before targets, and each error lists the shared values.
		if (this.q.intersects(another.query()))
			throw new IllegalArgumentException("Redundant queries specified: "+this.q.intersection(another.query()));
		else if (this.t.intersects(another.target()))
			throw new IllegalArgumentException("Redundant targets specified: "+this.t.intersection(another.target()));
		else {
			return new IntMatchImpl(this.target().append(another.target()),
					this.query().append(another.query()));
		}
	}

	@Override
	public Iterator<Entry> iterator() {
		// Both iterators advance together, and the equal sizes checked in the constructor mean
		// only the query iterator needs an exhaustion test.
		final var qi = this.q.iterator();
		final var ti = this.t.iterator();
		return new AbstractIterator<Entry>() {

			@Override
			protected Entry computeNext() {
				if (!qi.hasNext())
					return endOfData();
				else {
					final int q = qi.next();
					final int t = ti.next();
					return new Entry() {

						@Override
						public int q() {
							return q;
						}

						@Override
						public int t() {
							return t;
						}

						@Override
						public String toString() {
							return "t: "+t+" q: "+q;
						}
					};
				}
			}
		};
	}

	@Override
	public IntMatch append(final int target, final int query) {
		return this.append(IntMatches.of(target,query));
	}

}
