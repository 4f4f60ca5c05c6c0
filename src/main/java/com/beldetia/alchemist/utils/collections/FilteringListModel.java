package com.beldetia.alchemist.utils.collections;

import com.beldetia.alchemist.utils.filtering.Filter;

import java.util.Iterator;

import javax.swing.ListModel;

/**
 * Abstract interface of the filtered list.
 * 
 * @param <T>
 *            valueclass
 */
public interface FilteringListModel<T> extends ListModel, Filter<T> {

	/**
	 * Adds an element to the filtered list.
	 * 
	 * @param element
	 *            element
	 */
	void addElement(T element);

	/**
	 * Adds an element to the filtered list.
	 * 
	 * @param index
	 *            index
	 * @param element
	 *            element
	 */
	void addElement(int index, T element);

	/**
	 * Adds an element to the full list using the index of the full list.
	 * 
	 * @param index
	 *            index
	 * @param element
	 *            element
	 */
	void addUnfilteredElement(int index, T element);

	/**
	 * Returns the element at the specified position in the filtered list.
	 * 
	 * @param index
	 *            index of element
	 * @return filtered element
	 */
	@Override
	T getElementAt(int index);

	/**
	 * Returns the element at the specified position in the full list.
	 * 
	 * @param index
	 *            index of element
	 * @return full list element
	 */
	T getUnfilteredElementAt(int index);

	/**
	 * Returns an iterator over the collection of the filtered values.
	 * 
	 * @return an iterator
	 */
	Iterator<T> iterator();

	/**
	 * Returns an iterator over the collection of the unfiltered values.
	 * 
	 * @return an iterator
	 */
	Iterator<T> unfilteredIterator();

	/**
	 * Returns the length of the filtered list.
	 * 
	 * @return the length of the filtered list
	 */
	@Override
	int getSize();

	/**
	 * Returns the length of the full list.
	 * 
	 * @return the length of the full list
	 */
	int getUnfilteredSize();

	/**
	 * Returns the index of the first occurrence of the specified element in the
	 * filtered list, or -1 if this list does not contain the element.
	 * 
	 * @param element
	 *            element
	 * @return index in this filtered list
	 */
	int indexOf(T element);

	/**
	 * Returns the index of the first occurrence of the specified element in the
	 * unfiltered list, or -1 if this list does not contain the element.
	 * 
	 * @param element
	 *            element
	 * @return index in this unfiltered list
	 */
	int unfilteredIndexOf(T element);

	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element in the filtered list.
	 * 
	 * @param index
	 *            index
	 * @param element
	 *            new value
	 * @return old value
	 */
	T setElementAt(int index, T element);

	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element in the unfiltered list.
	 * 
	 * @param index
	 *            index
	 * @param element
	 *            new value
	 * @return old value
	 */
	T setUnfilteredElementAt(int index, T element);

	/**
	 * Removes the element at the specified position in this list using the
	 * filtered list.
	 * 
	 * @param index
	 *            index
	 * @return old value
	 */
	T removeElement(int index);

	/**
	 * Removes the element at the specified position in this list using the full
	 * list.
	 * 
	 * @param index
	 *            index
	 * @return old value
	 */
	T removeUnfilteredElement(int index);

	/**
	 * Removes the first occurrence in this list of the specified element from
	 * the full list without the filter.
	 * 
	 * @param element
	 *            element
	 * @return true if removed
	 */
	boolean removeElement(T element);

	/**
	 * Filter elements.
	 */
	void filter();

	/**
	 * Check for filter.
	 * 
	 * @param q
	 *            element to check
	 * @return false if it is filtered
	 */
	@Override
	boolean check(T q);

}
