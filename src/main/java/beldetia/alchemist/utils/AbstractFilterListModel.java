package beldetia.alchemist.utils;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * An implementation of {@code ListModel} in which a filter can be applied to its contents.
 */
public abstract class AbstractFilterListModel extends AbstractListModel {

    private static final long serialVersionUID = -6551880309445711529L;
    
    /**
     * Contains unfiltered set of objects. Its correspondence with {@code filteredVector} is that the first list
     * will contain every objects of the second and an arbitrary number of other objects not present in the second.
     */
    protected Vector<Object> vector;
    
    /**
     * Contains filtered set of objects. Its correspondence with {@code vector} is that every object of the second list
     * will be present in the first, probably accompanied with some other objects.
     */
    protected Vector<Object> filteredVector;

    /**
     * Constructs an instance of the class.
     */
    public AbstractFilterListModel() {
        super();
        this.vector = new Vector<Object>();
        this.filteredVector = new Vector<Object>();
    }

    /**
     * Adds a new object to the {@code vector}. If we run the filter on the object and it returns with {@code true},
     * it will get added to the {@code filteredVector} as well.
     * @param obj the object
     */
    public void addElement(final Object obj) {
        // Every object is kept unfiltered, even when the filter rejects it, so a later filter()
        // run can bring it back into view.
        vector.add(obj);
        if (filter(obj)) {
            final int index = filteredVector.size();
            filteredVector.add(obj);
            // Only filtered additions are reported, because listeners see just filteredVector; the
            // new index is its old size.
            fireIntervalAdded(this, index, index);
        }
    }
    
    /**
     * Returns the element at the given index of the {@code filteredVector} list.
     * If the give index is out of bounds (less than zero or more than the number of
     * items in the {@code filteredVector}, null will be returned.
     * @param index the index of the element to be returned
     */
    @Override
	public Object getElementAt(final int index) {
        // Out-of-range indexes give null instead of throwing, so a stale index from a view does
        // not raise an exception.
        if (index < filteredVector.size() && index >= 0) {
            return filteredVector.get(index);
        }
        return null;
    }
    
    /**
     * Sets the unfiltered element at the given index of the {@code vector} list to the given object.
     * The {@code vector}'s element will be replaced by the said object, and the {@code filteredVector}'s
     * contents will be changed to reflect the changes.
     * If the index is out of bounds, an {@code ArrayIndexOutOfBoundsException} will be
     * thrown inside the {@code setElementAt()} method.
     * @param obj the new object for the element
     * @param index the index of the to-be-replaced element
     */
    public void setElementAt(final Object obj, final int index) {
        vector.setElementAt(obj, index);
        // The event uses an index into vector while listeners index filteredVector, so it may name
        // the wrong row. The full filter() that follows re-announces all rows anyway.
        fireContentsChanged(this, index, index);
        filter();
    }
    
    /**
     * Returns an enumeration of the {@code filteredVector} list's elements.
     * @return an enumeration of the {@code filteredVector} list's elements.
     */
    public Enumeration<Object> elements() {
        return filteredVector.elements();
    }
    
    /**
     * Returns an enumeration of the (unfiltered) {@code vector} list's elements.
     * @return an enumeration of the {@code vector} list's elements.
     */
    public Enumeration<Object> unfilteredElements() {
        return vector.elements();
    }
    
    /**
     * Returns the element at the given index of the {@code vector} list.
     * If the give index is out of bounds (less than zero or more than the number of
     * items in the {@code vector}, null will be returned.
     * @param index the index of the element to be returned
     * @return element at the given index of the {@code vector} list
     */
    public Object getUnfilteredElementAt(final int index) {
        if (index < vector.size() && index >= 0) {
            return vector.get(index);
        }
        return null;
    }
    
    /**
     * Removes the first occurrence of the given value/object from both the
     * {@code vector} and the {@code filteredVector} (if it is present in it).
     * @param obj the value/object to be removed
     * @return {@code true} if something has been removed; {@code false} otherwise
     */
    public boolean removeElement(final Object obj) {
        // The index is taken before removal, so the event reports the position the element held.
        // Only the first equal occurrence is removed from each list.
        final int index = filteredVector.indexOf(obj);
        filteredVector.remove(obj);
        if (index >= 0) {
            fireIntervalRemoved(this, index, index);
        }
        // The return value reflects only the unfiltered list, so it is true even for an element
        // the filter had hidden.
        return vector.remove(obj);
    }
    
    /**
     * Removes an element from both the {@code vector} and the {@code filteredVector} at
     * the given index of the {@code filteredVector}; if the given index is out of bounds, {@code null}
     * will be returned and nothing will be removed.
     * @param index the index of the to-be-removed element
     * @return the object at the given index of the {@code filteredVector}
     */
    public Object removeElement(final int index) {
        if (index < filteredVector.size() && index >= 0) {
            // Removes the element from vector by equality, so with duplicates the first equal
            // entry goes, which may not be the same occurrence.
            final Object obj = filteredVector.remove(index);
            fireIntervalRemoved(this, index, index);
            if (obj != null) {
                vector.remove(obj);
            }
            return obj;
        }
        return null;
    }
    
    /**
     * Removes all elements from the {@code vector}, and also from the {@code filteredVector}.
     */
    public void removeAllElements() {
        // The size is captured before clearing, because the removal event needs the old range.
        final int len = filteredVector.size();
        vector.removeAllElements();
        if (len > 0) {
            filteredVector.removeAllElements();
            fireIntervalRemoved(this, 0, len - 1);
        }
    }
    
    /**
     * Returns the number of elements in the {@code filteredVector}.
     */
    @Override
	public int getSize() {
        return filteredVector.size();
    }
    
    /**
     * Checks all objects of the {@code vector} with the filter, then
     * stores those in the {@code filteredVector} that return with {@code true}.
     */
    public void filter() {
        Object obj;
        // Listeners get one event removing the whole old range and one adding the whole new range,
        // never a per-row diff; an empty list sends no event.
        final int len = filteredVector.size();
        filteredVector.clear();
        if (len > 0) {
            fireIntervalRemoved(this, 0, len - 1);
        }
        final Enumeration<Object> enu = vector.elements();
        while (enu.hasMoreElements()) {
            obj = enu.nextElement();
            if (filter(obj)) {
                filteredVector.add(obj);
            }
        }
        if (!filteredVector.isEmpty()) {
            fireIntervalAdded(this, 0, filteredVector.size() - 1);
        }
    }
    
    /**
     * Clears both internal lists {@code vector} and {@code filteredVector} completely.
     */
    public void clear() {
        final int len = filteredVector.size();
        vector.clear();
        filteredVector.clear();
        if (len > 0) {
            fireIntervalRemoved(this, 0, len - 1);
        }
    }
    
    /**
     * Returns the index's value in the (unfiltered) master {@code vector}.
     * @param elem the element to search for
     * @return an integer representing the found object's index, or -1 if not found
     */
    public int getUnfilteredIndexOf(final Object elem) {
        return vector.indexOf(elem);
    }

    /**
     * Returns the index's value in the (filtered) {@code filteredVector}.
     * @param elem the element to search for
     * @return the index of the found element, or -1 if not found
     */
    public int getFilteredIndexOf(final Object elem) {
        return filteredVector.indexOf(elem);
    }
    
    /**
     * Checks the given object by any custom means and returns the result.
     * @param obj the to-be-checked object
     * @return {@code true} if the object is fine in some way; {@code false} otherwise
     */
    protected abstract boolean filter(Object obj);

}
