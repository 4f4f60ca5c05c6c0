package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

/**
 * The closeable interface is similar to the closeable interface in Java 7.
 * It can be used to turn the function calls that cause resource leak into a
 * closed-on-exception resource.
 * 
 */
public interface Closeable {

    /**
     * Closes this resource.
     * 
     * @throws PersistenceException
     */
    void close() throws PersistenceException;
}
