/*
 * Iterator with no elements: hasNext always returns false, next always throws the unchecked
 * NoSuchElementException rather than PersistenceException, and close does nothing.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.NoSuchElementException;

/**
 * Returns no element
 *
 * @param <E>
 *            the element type
 */
public class EmptyCloseableIterator<E> implements CloseableExIterator<E, PersistenceException> {

    @Override
    public boolean hasNext() throws PersistenceException {
        return false;
    }

    @Override
    public E next() throws PersistenceException {
        throw new NoSuchElementException();
    }

    @Override
    public void close() throws PersistenceException {
    }

}
