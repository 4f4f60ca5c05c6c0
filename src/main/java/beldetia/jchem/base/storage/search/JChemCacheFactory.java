/*
 * Creates a JChemCache, reporting failure as PersistenceException.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

public interface JChemCacheFactory {
    JChemCache createCache() throws PersistenceException;
}
