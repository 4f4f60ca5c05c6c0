package com.beldetia.alchemist.utils.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Abstract implementation of the {@link FilteringListModel} interface.
 * 
 * @param <T>
 *            valueclass
 */
public abstract class AbstractFilteringListModel<T> extends AbstractListModel implements FilteringListModel<T> {

	/** Serial version UID. */
	private static final long serialVersionUID = -5123871163362818813L;

	/** The list itself. */
	protected final List<T> list;

	/** The filtered list. */
	protected final List<T> filteredList;

	/** Indexes for mapping. */
	protected final List<Integer> indexList;

	/**
	 * Constructor.
	 */
	public AbstractFilteringListModel() {
		super();
		// list holds every element, filteredList only those passing check, and indexList has one
		// slot per list entry holding that entry's position in filteredList, or null when it is
		// filtered out.
		list = new ArrayList<T>();
		filteredList = new ArrayList<T>();
		indexList = new ArrayList<Integer>();
	}

	@Override
	public void addElement(final T element) {
		list.add(element);
		// The null slot is appended first so indexList stays the same length as list even when
		// check rejects the element.
		indexList.add(null);
		if (check(element)) {
			// Appending to the end of the full list means every earlier match already sits before
			// it, so the new filtered position is simply the current filtered size.
			final int index = filteredList.size();
			filteredList.add(element);
			indexList.set(indexList.size() - 1, index);
			fireIntervalAdded(this, index, index);
		}
	}

	@Override
	public void addElement(final int index, final T element) {
		// The filtered index is translated before inserting, so it must name an existing visible
		// element; inserting at getSize() throws IndexOutOfBoundsException.
		int fullIndex = filteredToFull(index);
		list.add(fullIndex, element);
		indexList.add(fullIndex, null);
		if (check(element)) {
			addToFiltered(index, fullIndex);
		}
	}

	@Override
	public void addUnfilteredElement(final int index, final T element) {
		// The filtered position is read before the insert, while index still points at the element
		// that will be pushed one slot right.
		int filteredIndex = fullToFiltered(index);
		list.add(index, element);
		indexList.add(index, null);
		if (check(element)) {
			addToFiltered(filteredIndex, index);
		}
	}

	@Override
	public int getSize() {
		return filteredList.size();
	}

	@Override
	public int getUnfilteredSize() {
		return list.size();
	}

	@Override
	public T getElementAt(final int index) {
		return filteredList.get(index);
	}

	@Override
	public T getUnfilteredElementAt(final int index) {
		return list.get(index);
	}

	@Override
	public T setElementAt(final int index, final T element) {
		// The filtered list is written before filteredToFull runs; the lookup uses only indexList,
		// so the order does not change which full index is found.
		final T oldValue = filteredList.set(index, element);
		int fullIndex = filteredToFull(index);
		list.set(fullIndex, element);
		if (check(element)) {
			fireContentsChanged(this, index, index);
		} else {
			removeFromFiltered(index, fullIndex);
		}

		return oldValue;
	}

	@Override
	public T setUnfilteredElementAt(final int index, final T element) {
		final T oldValue = list.set(index, element);
		// Comparing the old and new check results picks one of four cases; when both fail, the
		// filtered list and its listeners are left untouched.
		final boolean isOld = check(oldValue);
		final boolean isNew = check(element);
		int filteredIndex = fullToFiltered(index);
		if (isOld && isNew) {
			filteredList.set(filteredIndex, element);
			fireContentsChanged(this, filteredIndex, filteredIndex);
		} else if (!isOld && isNew) {
			addToFiltered(filteredIndex, index);
		} else if (isOld && !isNew) {
			removeFromFiltered(filteredIndex, index);
		}
		return oldValue;
	}

	@Override
	public Iterator<T> iterator() {
		return filteredList.iterator();
	}

	@Override
	public Iterator<T> unfilteredIterator() {
		return list.iterator();
	}

	@Override
	public int indexOf(final T element) {
		return filteredList.indexOf(element);
	}

	@Override
	public int unfilteredIndexOf(final T element) {
		return list.indexOf(element);
	}

	@Override
	public boolean removeElement(final T element) {
		// Searching the visible elements first makes an element that appears in both lists get
		// removed at its filtered position.
		int index = filteredList.indexOf(element);
		if (index != -1) {
			removeElement(index);
			return true;
		} else {
			index = list.indexOf(element);
			if (index != -1) {
				removeUnfilteredElement(index);
				return true;
			}
		}
		return false;
	}

	@Override
	public T removeElement(final int index) {
		int fullIndex = filteredToFull(index);
		// removeFromFiltered runs while indexList still has the full-index slot, since it clears
		// that slot by fullIndex before the full lists shrink.
		final T oldValue = removeFromFiltered(index, fullIndex);
		list.remove(fullIndex);
		indexList.remove(fullIndex);
		return oldValue;
	}

	@Override
	public T removeUnfilteredElement(final int index) {
		// A filtered-out element maps to -1, which removeFromFiltered treats as nothing to remove.
		int filteredIndex = fullToFiltered(index);
		removeFromFiltered(filteredIndex, index);
		final T oldValue = list.remove(index);
		indexList.remove(index);
		return oldValue;
	}

	@Override
	public void filter() {
		final int oldFilteredSize = filteredList.size();
		filteredList.clear();
		// Listeners get one removal of the old range and one addition of the new range instead of
		// per-element events.
		fireIntervalRemoved(this, 0, oldFilteredSize);
		for (int i = 0; i < list.size(); ++i) {
			if (check(list.get(i))) {
				filteredList.add(list.get(i));
				indexList.set(i, filteredList.size() - 1);
			} else {
				indexList.set(i, null);
			}
		}
		fireIntervalAdded(this, 0, filteredList.size());
	}

	/**
	 * Adds an element from full list to filtered.
	 * 
	 * @param filteredIndex
	 *            filtered index
	 * @param fullIndex
	 *            full index
	 */
	protected void addToFiltered(final int filteredIndex, final int fullIndex) {
		final T element = list.get(fullIndex);
		int fIdx = filteredIndex;
		// An element hidden until now has no filtered slot; it goes just before the next visible
		// element after it in the full list, keeping both lists in the same relative order.
		if (fIdx == -1) {
			for (int i = fullIndex + 1; i < indexList.size() && fIdx == -1; ++i) {
				if (indexList.get(i) != null) {
					fIdx = indexList.get(i);
				}
			}
		}

		// With no visible element after it, the element is appended to the end of the filtered
		// list.
		if (fIdx == -1) {
			filteredList.add(element);
			fIdx = filteredList.size() - 1;
		} else {
			filteredList.add(fIdx, element);
		}
		// Every mapping at or past the insertion point moves up by one; for example inserting at 2
		// turns stored positions 2 and 3 into 3 and 4.
		for (int i = 0; i < indexList.size(); ++i) {
			final Integer idx = indexList.get(i);
			if (idx != null && idx >= fIdx) {
				indexList.set(i, idx + 1);
			}
		}
		// The new element's own slot is set after the shift loop so the loop does not bump it as
		// well.
		indexList.set(fullIndex, fIdx);
		fireIntervalAdded(this, fIdx, fIdx);
	}

	/**
	 * Removes an element from the filtered list.
	 * 
	 * @param filteredIndex
	 *            filtered index
	 * @param fullIndex
	 *            full index
	 * @return the removed element
	 */
	protected T removeFromFiltered(final int filteredIndex, final int fullIndex) {
		if (filteredIndex == -1) {
			return null;
		}
		final T oldValue = filteredList.remove(filteredIndex);
		// Mirrors the shift in addToFiltered: mappings past the removed position move down by one.
		for (int i = 0; i < indexList.size(); ++i) {
			final Integer idx = indexList.get(i);
			if (idx != null && idx >= filteredIndex) {
				indexList.set(i, idx - 1);
			}
		}
		indexList.set(fullIndex, null);
		fireIntervalRemoved(this, filteredIndex, filteredIndex);
		return oldValue;
	}

	/**
	 * Check that the index is inside the range of the full list and return the
	 * coresponding filtered index, or -1 if the element is filtered out.
	 * 
	 * @param fullIndex
	 *            the full index to test
	 * @return the coresponding index in the filtered list
	 * @throws IndexOutOfBoundsException
	 *             if the index is out of range
	 */
	protected int fullToFiltered(final int fullIndex) throws IndexOutOfBoundsException {
		// Valid range is 0 to size - 1; on an empty list every index throws.
		if (fullIndex < 0 || fullIndex > this.list.size() - 1) {
			throw new IndexOutOfBoundsException("Index must be in range [0.." + (this.list.size() - 1) + "]");
		}

		final Integer filteredIndex = this.indexList.get(fullIndex);
		return filteredIndex == null ? -1 : filteredIndex;
	}

	/**
	 * Check that the index is inside the range of the filtered list and return
	 * the coresponding full index.
	 * 
	 * @param filteredIndex
	 *            the filtered index to test
	 * @return the coresponding index in the full list
	 * @throws IndexOutOfBoundsException
	 *             if the index is out of range
	 */
	protected int filteredToFull(final int filteredIndex) throws IndexOutOfBoundsException {
		if (filteredIndex < 0 || filteredIndex > this.filteredList.size() - 1) {
			throw new IndexOutOfBoundsException("Index must be in range [0.." + (this.filteredList.size() - 1) + "]");
		}
		// A linear scan over indexList, so each call costs time proportional to the full list
		// size.
		for (int i = 0; i < this.indexList.size(); ++i) {
			final Integer index = this.indexList.get(i);
			if (index != null && index == filteredIndex) {
				return i;
			}
		}
		throw new IllegalStateException("Filtered list is greater then full list. Corrupt data.");
	}

}
