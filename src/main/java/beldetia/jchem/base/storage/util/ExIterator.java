package beldetia.jchem.base.storage.util;

/**
 * A java.util.Iterator where we can throw exceptions in its functions
 */
public interface ExIterator<E, X extends Exception> {

    /**
     * Returns true if the iteration has more elements.
     * (In other words, returns true if next() would return an element rather
     * than throwing an exception.)
     *
     * @return true if the iterator has more elements.
     */
    boolean hasNext() throws X;
    /**
     * Returns the next element in the iteration.
     * Calling this methods repeatedly until the hasNext method returns false
     * will return each element in the underlying collection exactly once.
     *
     * @return the next element in the iteration.
     * @exception NoSuchElementException iteration has no more elements.
     * @throws X
     */

    E next() throws X;

}
