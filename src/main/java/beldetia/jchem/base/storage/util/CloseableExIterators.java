package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Conversions between lists and {@link CloseableExIterator}s.
 */
public class CloseableExIterators {

    /** An iterator over the list's elements (a snapshot of its iterator); closing it does nothing. */
    public static <E> CloseableExIterator<E, PersistenceException> asIterator(List<E> list) {
        // The list's iterator is made at once, so later structural changes to the list fall under
        // that iterator's own rules.
        Iterator<E> it = list.iterator();
        return new CloseableExIterator<E, PersistenceException>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                // The explicit check keeps the Iterator contract whatever the list's iterator does
                // past its end.
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }

    /** Reads the rest of the iterator into a new list and closes the iterator. */
    public static <E, X extends Exception> List<E> toList(CloseableExIterator<E, X> iterator) throws X {
        List<E> list = new ArrayList<>();
        // The iterator is closed even when hasNext or next throws. An exception from close then
        // replaces the earlier one.
        try {
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        } finally {
            iterator.close();
        }
        return list;
    }

    private CloseableExIterators() {
    }
}
