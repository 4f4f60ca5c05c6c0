/*
 * Extends TargetCollection with a replaceable ConnectionHandler, a JChemCache lifecycle, a
 * pre-search update step and cache reporting. The update step takes a NEEDED_DATA value and
 * returns a boolean. SqlTargetCollectionBase implements setConnectionHandler and close from this
 * interface; the cache, update and reporting methods are left to its subclasses. Cache sizes are
 * doubles, while getCacheLoadTime returns a long.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

public interface CurrentTargetCollection extends TargetCollection {
    void setConnectionHandler(ConnectionHandler connectionHandler);

    void setJChemCache(JChemCache jChemCache);

    void loadCache() throws DatabaseSearchException, SQLException, PersistenceException;

    void releaseCache();


    boolean updateBeforeSearchIfNeeded(NEEDED_DATA neededDataForUpdate) throws DatabaseSearchException, SQLException, PersistenceException;

    String getCacheError();

    long getCacheLoadTime() throws PersistenceException;

    double getCacheSize() throws PersistenceException;

    double getCacheSizeEstimate() throws PersistenceException;

    /**
     * Print search info.
     * @param sb container of infos
     */
    void printSearchInfo(StringBuilder sb);

    /**
     * Closes all resources  of this collection.
     * @throws PersistenceException when the operation fails.
     */
    void close() throws PersistenceException;
}
