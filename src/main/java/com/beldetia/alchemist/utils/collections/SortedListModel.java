package com.beldetia.alchemist.utils.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * Simple autosorted list model.
 */
public class SortedListModel <T> extends AbstractListModel {

    /** Serial version UID.*/
    private static final long serialVersionUID = 2611857874512063232L;


    /** The elements of the model. */
    private final Set<T> model;

    /**
     * Default constructor.
     */
    public SortedListModel() {
        this(new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    // Elements are ordered by their lower-cased string form; two elements with the
                    // same text in any case count as equal, so the TreeSet keeps only the first.
                    return String.valueOf(o1).toLowerCase().compareTo(String.valueOf(o2).toLowerCase());
                }
            }
        );
    }

    /**
     * Constructor with a comparator.
     * @param comparator the comparator to use for the elements.
     */
    public SortedListModel(final Comparator<T> comparator) {
        // Uniqueness follows the comparator, not equals, so addElement returns false for any
        // element that compares equal to one already present.
        model = new TreeSet<T>(comparator);
    }

    @Override
    public int getSize() {
        return model.size();
    }

    @Override
    public Object getElementAt(final int index) {
        // Each call copies the whole set into an array, so reading all rows costs time quadratic
        // in the size.
        return model.toArray()[index];
    }

    /**
     * Adds an element to the model.
     * @param element the element to add
     * @return true if the element added to the model, false if the element already in or not added for some reason. 
     */
    public boolean addElement(final T element) {
        if (model.add(element)) {
            // Insertion can shift every later row, so the whole range is reported as changed
            // instead of a single added interval.
            fireContentsChanged(this, 0, model.size());
            return true;
        }
        return false;
    }

    /**
     * Add all elements from an array to the model.
     * @param elements the array which contains the elements.
     */
    public void addAll(final T[] elements) {
        addAll(Arrays.asList(elements));
    }

    /**
     * Add all elements in a collection to the model.
     * @param elements the collection which contains the elements.
     */
    public void addAll(final Collection<T> elements) {
        if (model.addAll(elements)) {
            fireContentsChanged(this, 0, model.size());
        }
    }

    /**
     * Removes an element from the model.
     * @param element the element to remove
     * @return true if the element removed, false if the element not found in the model for some reason. 
     */
    public boolean removeElement(final Object element) {
        if (model.remove(element)) {
            fireContentsChanged(this, 0, model.size());
            return true;
        }
        return false;
    }

    /**
     * Removes all elements of the model.
     */
    public void removeAll() {
        model.clear();
        // The range is computed after clearing, so listeners are told about the interval 0 to 0.
        fireContentsChanged(this, 0, model.size());
    }

    /**
     * Returns an iterator over the collection of values.
     * @return an iterator
     */
    public Iterator<T> iterator() {
        return model.iterator();
    }

}
