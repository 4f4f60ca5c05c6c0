package beldetia.alchemist.utils;

import java.util.Enumeration;

/**
 * An {@link AbstractFilterListModel} whose operations hold the model's lock, so that a filter run
 * (e.g. from the typing in a search field) and additions from a loader thread do not interleave.
 */
public abstract class SynchronizedAbstractFilterListModel extends AbstractFilterListModel {

    private static final long serialVersionUID = 1L;

    /**
     * Every override takes this model's lock, so a call never sees the list halfway through an
     * addition or a filter run. Two calls in a row, such as getSize() and then getElementAt(), are
     * locked separately.
     */
    @Override
    public synchronized void addElement(Object obj) {
        super.addElement(obj);
    }

    @Override
    public synchronized Object getElementAt(int index) {
        return super.getElementAt(index);
    }

    @Override
    public synchronized void setElementAt(Object obj, int index) {
        super.setElementAt(obj, index);
    }

    @Override
    public synchronized Enumeration<Object> elements() {
        // Only the creation of the enumeration holds the lock. Walking it afterwards does not.
        return super.elements();
    }

    @Override
    public synchronized Object getUnfilteredElementAt(int index) {
        return super.getUnfilteredElementAt(index);
    }

    @Override
    public synchronized boolean removeElement(Object obj) {
        return super.removeElement(obj);
    }

    @Override
    public synchronized Object removeElement(int index) {
        return super.removeElement(index);
    }

    @Override
    public synchronized void removeAllElements() {
        super.removeAllElements();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized int getSize() {
        return super.getSize();
    }

    @Override
    public synchronized void filter() {
        super.filter();
    }

    @Override
    public synchronized int getUnfilteredIndexOf(Object elem) {
        return super.getUnfilteredIndexOf(elem);
    }

    @Override
    public synchronized int getFilteredIndexOf(Object elem) {
        return super.getFilteredIndexOf(elem);
    }
}
