/*
 * Node-side remote endpoint that runs distributed searches against a target collection already
 * cached by NodeCacheImpl. startSearchOnNode looks up the cache entry by table, index table and
 * index column, raises its use count and starts the search through NodeServices. It then stores
 * the resulting JChemSearch under the caller-chosen id. Every other method finds the search by
 * that id. dispose removes the id from both maps and lowers the use count again, so each
 * successful start needs exactly one dispose to bring the count back down. Unknown ids give
 * neutral values (0, false, Integer.MAX_VALUE) or a NoSuchElementException, and exceptions are
 * passed to RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.NodeServices;
import beldetia.jchem.db.distributed.TargetCollectionAndCacheWrapper;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeSearchImpl implements NodeSearch {

    private static final Logger logger = Logger.getLogger(
            NodeSearchImpl.class.getName());

    /**
     * Live searches keyed by the id the remote caller supplies; put replaces any earlier search
     * under the same id, and the replaced search can then no longer be found by dispose or any
     * other method here.
     */
    private final Map<Integer, JChemSearch> jChemSearchMap = new HashMap<Integer, JChemSearch>();
    
    /**
     * Records the cache key each search was started with, so dispose can look up the same
     * TargetCollectionAndCacheWrapper and lower its use count; entries are added and removed
     * together with jChemSearchMap.
     */
    @Deprecated
    private final Map<Integer, DistributedTableInfo> distributedTableInfoMap = new HashMap<Integer, DistributedTableInfo>();

    @Override
    public void startSearchOnNode(int id, DistributedSearchParameters searchParameters) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "start search on node called with parameters: " +
                    "id=" + id +
                    ", tableName=" + searchParameters.getTableName());
        }
        try {
            // The three parameters form the lookup key into the node cache, so the lookup succeeds
            // only if a cache entry was loaded for exactly this table, index table and index
            // column.
            DistributedTableInfo distributedTableInfo = new DistributedTableInfo(
                    searchParameters.getTableName(),
                    searchParameters.getIndexTable(),
                    searchParameters.getIndexColumn());
            TargetCollectionAndCacheWrapper targetCollectionWithCache =
                    NodeCacheImpl.getCachedTargetCollection().get(distributedTableInfo);
            // The failure is raised before the use count is touched, so a missing cache entry
            // leaves no count to undo and stores nothing under the id.
            if (targetCollectionWithCache == null) {
                throw new IllegalArgumentException("Cache was not loaded, " +
                        "distributedTableInfo: " + distributedTableInfo + ", " +
                        "cachedTargetCollection: " + NodeCacheImpl.getCachedTargetCollection());
            }
            // The use count is raised before starting the search. If startSearchOnNodes then
            // throws, the id is never stored and dispose cannot find it, so the count is
            // lowered again here.
            targetCollectionWithCache.incUseCnt();
            JChemSearch jchemSearch;
            try {
                jchemSearch = NodeServices.INSTANCE.startSearchOnNodes(
                        targetCollectionWithCache.getTargetCollection(),
                        searchParameters);
            } catch (Exception startError) {
                targetCollectionWithCache.decUseCnt();
                throw startError;
            }
            // Both maps are written only after the search has started, so a failed start leaves no
            // entry behind and a later dispose for this id has nothing to release.
            jChemSearchMap.put(id, jchemSearch);
            distributedTableInfoMap.put(id, distributedTableInfo);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    @Override
    public AvailableHitsOnNode getAvailableNewHits(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // Unlike the counting methods below, there is no null check here; the id is passed
            // through and a null answer from NodeServices is the signal that no hits are available
            // for it.
            AvailableHitsOnNode availableHitsOnNode = NodeServices.INSTANCE.getAvailableNewHits(jChemSearch);
            if (availableHitsOnNode == null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getAvailableNewHits returned exception for search id: " + id);
                }
                // Turns a missing answer into an exception that goes through the handler below, so
                // the caller sees the handler's outcome or null rather than an empty hit set.
                throw new NoSuchElementException(String.valueOf(id));
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getAvailableNewHits returned for search id: " + id +
                        ", hit count: " + availableHitsOnNode.getHits().length + ", isRunning: " + availableHitsOnNode.isRunning());
            }
            return availableHitsOnNode;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    @Override
    public void dispose(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "dispose called for search id: " + id);
        }
        try {
            // Removing from both maps first means a second dispose with the same id finds nothing
            // in either map.
            JChemSearch jChemSearch = jChemSearchMap.remove(id);
            DistributedTableInfo distributedTableInfo = distributedTableInfoMap.remove(id);
            NodeServices.INSTANCE.dispose(jChemSearch);
            // The count is lowered only when a table info entry was removed, i.e. only for an id
            // whose start succeeded. For example, start then dispose twice lowers the count once,
            // and a dispose for an id never started lowers it zero times.
            if (distributedTableInfo != null) {
                TargetCollectionAndCacheWrapper targetCollectionWithCache =
                        NodeCacheImpl.getCachedTargetCollection().get(distributedTableInfo);
                targetCollectionWithCache.decUseCnt();
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "dispose returned for search id : " + id);
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    @Override
    public boolean isRunning(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "isRunning called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            boolean isRunning = NodeServices.INSTANCE.isRunning(jChemSearch);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isRunning returned for search id: " + id +
                        ", result: " + isRunning);
            }
            return isRunning;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return false;
        }
    }

    @Override
    public ResultOnNode getResults(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getResults called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // The search is passed to NodeServices as found, and the stored entry stays in place,
            // so results can be asked for again until dispose.
            ResultOnNode resultOnNode = NodeServices.INSTANCE.getResults(jChemSearch);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getResults returned for search id : " + id +
                        ", context count: " + resultOnNode.getResultContexts().size() +
                        ", exception: " + resultOnNode.getException());
                // An exception carried inside the result is not thrown here; it is returned to the
                // caller as part of the result, and its stack trace is printed to standard error
                // only when FINEST logging is on.
                if (resultOnNode.getException() != null) {
                    resultOnNode.getException().printStackTrace();
                }
            }
            return resultOnNode;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    @Override
    public int getNumberOfProcessingThreads(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getNumberOfProcessingThreads called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // An unknown id is answered with 0 rather than an error, so callers cannot tell a
            // missing search from one reporting zero threads.
            if (jChemSearch != null) {
                int numberOfProcessingThreads = jChemSearch.getNumberOfProcessingThreads();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getNumberOfProcessingThreads returned for search id: " + id +
                            ", result: " + numberOfProcessingThreads);
                }
                return numberOfProcessingThreads;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getNumberOfProcessingThreads returned for search id: " + id +
                            ", search not existed, returns 0");
                }
                return 0;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return 0;
        }
    }

    @Override
    public void setNumberOfProcessingThreads(int id, int threads) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "setNumberOfProcessingThreads called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // A thread count is applied only to a live search; for an unknown id the request is
            // dropped and only the FINEST log records it.
            if (jChemSearch != null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "setNumberOfProcessingThreads returned for search id: " + id);
                }
                jChemSearch.setNumberOfProcessingThreads(threads);
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "setNumberOfProcessingThreads returned for search id: " + id +
                            ", search not existed");
                }
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    @Override
    public void stopSearch(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "stopSearch called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // Stopping leaves the search in both maps, so dispose is still needed afterwards to
            // lower the cache use count.
            NodeServices.INSTANCE.stopSearch(jChemSearch);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "stopSearch returned for search id : " + id);
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    @Override
    public int getNextHit(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getNextHit called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // Unlike the other lookups, a missing id here is an error, because an int return has
            // no value that can mean there is no search.
            if (jChemSearch == null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getNextHit returned exception for search id: " + id);
                }
                throw new NoSuchElementException(String.valueOf(id));
            }
            int nextHit = jChemSearch.getNextHit();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getNextHit returned for search id: " + id + ", hit: "
                        + nextHit);
            }
            return nextHit;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            // Any failure, including the missing id above, ends in a NoSuchElementException after
            // the handler has run, so this method never returns a sentinel hit value.
            throw new NoSuchElementException(String.valueOf(id)); 
        }
    }

    @Override
    public boolean hasMoreHits(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "hasMoreHits called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // An unknown id reports no more hits, so a caller looping on hasMoreHits and
            // getNextHit stops instead of hitting the exception in getNextHit.
            if (jChemSearch != null) {
                boolean hasMoreHits = jChemSearch.hasMoreHits();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "hasMoreHits returned for search id: " + id +
                            ", result: " + hasMoreHits);
                }
                return hasMoreHits;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "hasMoreHits returned for search id: " + id +
                            ", search not existed, returns false");
                }
                return false;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return false;
        }
    }

    @Override
    public HitDisplayResultOnNode getHitsAsMolecules(int id, int[] idList, String options, List<String> dataFieldNames) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getHitsAsMolecules called for search id: " + id + ", idList=" + Arrays.toString(idList));
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            
            // The options string is parsed into a fresh options object by the static setOptions
            // call before the hits are built, so each request uses only its own options.
            HitColoringAndAlignmentOptions hcao = new HitColoringAndAlignmentOptions();
            HitColoringAndAlignmentOptions.setOptions(hcao, options);
            
            HitDisplayResultOnNode hitDisplayResultOnNode = NodeServices.INSTANCE.getHitsAsMolecules(jChemSearch, idList, hcao, dataFieldNames);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getHitsAsMolecules returned for search id: " + id);
            }
            return hitDisplayResultOnNode;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    @Override
    public int getScreenedCount(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCount called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // An unknown id yields 0, the same value as a search that has screened nothing yet;
            // the two other screened counts below follow the same rule.
            if (jChemSearch != null) {
                int screenedCount = jChemSearch.getScreenedCount();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCount returned for search id: " + id + ", result: " + screenedCount);
                }
                return screenedCount;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCount returned for search id: " + id +
                            ", search not existed, returns 0");
                }
                return 0;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return 0;
        }
    }
    
    @Override
    public int getScreenedCountUnique(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCountUnique called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if (jChemSearch != null) {
                int screenedCountUnique = jChemSearch.getScreenedCountUnique();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountUnique returned for search id: " + id + ", result: " + screenedCountUnique);
                }
                return screenedCountUnique;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountUnique returned for search id: " + id +
                            ", search not existed, returns 0");
                }
                return 0;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return 0;
        }
    }
    
    @Override
    public int getScreenedCountTotal(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCountTotal called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if (jChemSearch != null) {
                int screenedCountTotal = jChemSearch.getScreenedCountTotal();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountTotal returned for search id: " + id + ", result: " + screenedCountTotal);
                }
                return screenedCountTotal;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountTotal returned for search id: " + id +
                            ", search not existed, returns 0");
                }
                return 0;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return 0;
        }
    }
    
    @Override
    public long getScreeningTime(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreeningTime called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if (jChemSearch != null) {
                long screeningTime = jChemSearch.getScreeningTime();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreeningTime returned for search id: " + id + ", result: " + screeningTime);
                }
                return screeningTime;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreeningTime returned for search id: " + id +
                            ", search not existed, returns maximum");
                }
                // For an unknown id the int constant Integer.MAX_VALUE is widened to long, so the
                // caller receives 2147483647, not Long.MAX_VALUE.
                return Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public long getSearchTime(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getSearchTime called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if (jChemSearch != null) {
                long searchTime = jChemSearch.getSearchTime();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getSearchTime returned for search id: " + id + ", result: " + searchTime);
                }
                return searchTime;
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getSearchTime returned for search id: " + id +
                            ", search not existed, returns maximum");
                }
                // Same fallback as getScreeningTime: a missing search or any failure reports
                // 2147483647.
                return Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void waitUntilSearchComplete(int id) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "waitUntilSearchComplete called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            // Waiting is delegated to the search itself; for an unknown id nothing waits and the
            // call returns at once.
            if (jChemSearch != null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "waitUntilSearchComplete returned for search id: " + id);
                }
                jChemSearch.waitUntilSearchComplete();
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "waitUntilSearchComplete returned for search id: " + id +
                            ", search not existed");
                }
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

}
