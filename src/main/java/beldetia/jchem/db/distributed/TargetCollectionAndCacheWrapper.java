/*
 * Bundles a node's target collection and cache with a database connection handler that is created
 * lazily and shared through a use count. incUseCnt creates the handler through the factory on
 * first use and attaches it to the target collection. When decUseCnt brings the count back to
 * zero, it commits pending work on a non-auto-commit connection, closes the handler and drops it.
 * Callers must pair the two calls, and both lock on the instance. The two-argument constructor
 * leaves the factory null, so no handler is ever created.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * This class is the minimal data set which must be available on a node
 * for supporting cache handling and running searches.
 *
 */
public class TargetCollectionAndCacheWrapper {
    
    private final CurrentTargetCollection targetCollection;
    
    private final JChemCache cache;
    
    private final ConnectionHandlerFactory connectionHandlerFactory;
    
    private final UserInfo userInfo;
    
    private final String propTableName;
    
    /**
     * Non-null only while useCnt is above zero and a factory was supplied.
     */
    private ConnectionHandler connectionHandler;
    
    /**
     * Counts incUseCnt calls not yet matched by decUseCnt and is changed only under the instance
     * lock.
     */
    private int useCnt = 0;

    
    /**
     * Creates a wrapper without a connection handler factory, so no connection handler is created for it.
     * @param targetCollection
     * @param cache
     */
    public TargetCollectionAndCacheWrapper(CurrentTargetCollection targetCollection, JChemCache cache) {
        this.targetCollection = targetCollection;
        this.cache = cache;
        propTableName = null;
        userInfo = null;
        connectionHandlerFactory = null;
    }
    
    public TargetCollectionAndCacheWrapper(CurrentTargetCollection targetCollection, JChemCache cache, ConnectionHandlerFactory connectionHandlerFactory, 
            UserInfo userInfo, String propTableName) {
        this.targetCollection = targetCollection;
        this.cache = cache;
        this.propTableName = propTableName;
        this.userInfo = userInfo;
        this.connectionHandlerFactory = connectionHandlerFactory;
    }
    
    
    
    public CurrentTargetCollection getTargetCollection() {
        return targetCollection;
    }
    
    public JChemCache getCache() {
        return cache;
    }
    
    /**
     * Example: at count 0 the first call creates the handler and sets count 1, and a second caller
     * reuses it and sets count 2. If handler creation throws SQLException, the count is left
     * unchanged.
     */
    public synchronized void incUseCnt() throws SQLException {
        if (connectionHandler == null && connectionHandlerFactory != null){
            connectionHandler = connectionHandlerFactory.createConnectionHandler(userInfo, propTableName, TargetCollectionAndCacheWrapper.class, "targetCollectionWithCache");
            targetCollection.setConnectionHandler(connectionHandler);
        }
        useCnt++;
    }
    
    
    
    /**
     * Example: from count 2, one call leaves the handler open at count 1. The next call reaches 0,
     * then commits, closes and clears the handler, so a later incUseCnt builds a fresh one.
     */
    public synchronized void decUseCnt() throws SQLException {
        useCnt--;
        if (useCnt == 0 && connectionHandler != null){
            if (!connectionHandler.getConnection().getAutoCommit()){connectionHandler.getConnection().commit();}
            connectionHandlerFactory.closeConnectionHandler(connectionHandler);
            connectionHandler = null;
        }
    }
    
    
    
    /**
     * Not synchronized. Returns null before the first incUseCnt, after the count has returned to
     * zero, and always when no factory was given.
     */
    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }
    
    

}
