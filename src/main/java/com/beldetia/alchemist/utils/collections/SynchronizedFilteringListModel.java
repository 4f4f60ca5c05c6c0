/*
 * Each public list operation runs under the instance lock by delegating to the inherited
 * implementation, so the full list, the filtered list and the index mapping between them change
 * together, never half updated for another synchronized call. The class stays abstract because
 * check must still be supplied by a subclass.
 */
package com.beldetia.alchemist.utils.collections;

import java.util.Iterator;

/**
 * Synchronized implementation of the {@link FilteringListModel} interface.
 * 
 * @param <T>
 *            valueclass
 */
public abstract class SynchronizedFilteringListModel<T> extends AbstractFilteringListModel<T> {

	/** Serial version UID. */
	private static final long serialVersionUID = 2089434064935767217L;

	/**
	 * Constructor.
	 */
	public SynchronizedFilteringListModel() {
		super();
	}

	@Override
	public synchronized void addElement(final T element) {
		// List data events fired by the inherited method reach listeners while this lock is still
		// held.
		super.addElement(element);
	}

	@Override
	public synchronized void addElement(final int index, final T element) {
		super.addElement(index, element);
	}

	@Override
	public synchronized void addUnfilteredElement(final int index, final T element) {
		super.addUnfilteredElement(index, element);
	}

	@Override
	public synchronized int getSize() {
		return super.getSize();
	}

	@Override
	public synchronized int getUnfilteredSize() {
		return super.getUnfilteredSize();
	}

	@Override
	public synchronized T getElementAt(final int index) {
		return super.getElementAt(index);
	}

	@Override
	public synchronized T getUnfilteredElementAt(final int index) {
		return super.getUnfilteredElementAt(index);
	}

	/**
	 * The mapping lookup, the replacement and any removal from the filtered view happen in one
	 * locked step.
	 */
	@Override
	public synchronized T setElementAt(final int index, final T element) {
		return super.setElementAt(index, element);
	}

	@Override
	public synchronized T setUnfilteredElementAt(final int index, final T element) {
		return super.setUnfilteredElementAt(index, element);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		return super.iterator();
	}

	@Override
	public synchronized Iterator<T> unfilteredIterator() {
		return super.unfilteredIterator();
	}

	@Override
	public synchronized int indexOf(final T element) {
		return super.indexOf(element);
	}

	@Override
	public synchronized int unfilteredIndexOf(final T element) {
		return super.unfilteredIndexOf(element);
	}

	@Override
	public synchronized boolean removeElement(final T element) {
		return super.removeElement(element);
	}

	@Override
	public synchronized T removeElement(final int index) {
		return super.removeElement(index);
	}

	@Override
	public synchronized T removeUnfilteredElement(final int index) {
		return super.removeUnfilteredElement(index);
	}

	@Override
	public synchronized void filter() {
		super.filter();
	}

}
