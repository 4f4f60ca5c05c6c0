package beldetia.clustering.util;

import java.util.Iterator;

/**
 * An iterator that can also be rewound and read at random positions.
 *
 * @param <E> the element type
 */
public interface RAIterator<E> extends Iterator<E> {

    /** Starts the iteration again. */
    void reset();

    /** Returns the number of elements. */
    int size();

    /** Returns the i-th element. */
    E get(int i);

    /** Returns the index of the element (compared by identity). */
    int indexOf(E e);

    /** Returns the change count of the underlying collection. */
    int getCC();

    /** Tells whether {@link #get(int)} is supported. */
    boolean isGetSupported();
}
