package beldetia.jchem.base.storage.util;

/**
 * A java.util.Iterator enhanced with close function and the option to throw exceptions in the iterator functions.
 * The close() function is useful, when the iterator wraps some resource.
 * As implementation classes of this interface can not physically close the resource, only this iterator, a notice is
 * advised to implementation classes of this interface to close the resource only when the iterator has already
 * produced the full list of objects. This behaviour can be super vital if the iterator is part of a composite
 * resource as, for instance, a JDBC database statement with a result set. It is safer for clients to have them
 * berate themselves open resources, as interrupted clients might leave resources opened otherwise.
 *
 */
public interface CloseableExIterator<E, X extends Exception> extends ExIterator<E, X> {

    /**
     * Closes the iterator
     * @throws X exception if causes was other than the iterator was already in the end while getting this exception.
     */
    void close() throws X;

}
