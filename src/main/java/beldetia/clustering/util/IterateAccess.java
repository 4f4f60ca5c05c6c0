package beldetia.clustering.util;

/**
 * Sequential access to a collection: elements are fetched one by one until null, and the
 * reading can start again. A change count tells readers that the collection has changed.
 *
 * @param <E> the element type
 */
public interface IterateAccess<E> {

    /** Returns the next element, null at the end. */
    E fetchNext();

    /** Starts reading again from the first element. */
    void reset();

    /** Returns the change count, increased on every modification of the collection. */
    int getCC();
}
