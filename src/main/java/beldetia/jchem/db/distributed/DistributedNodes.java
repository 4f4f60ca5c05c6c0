/*
 * Declares the contract for work spread across search nodes: creating, refreshing, restarting and
 * deleting node caches, adding records, and running searches. Each search is named by an int id
 * that the caller passes to startSearchOnNodes and then to each per-search method for results,
 * hits, statistics, stopping and disposal. The interface holds no state; any mapping from ids to
 * running searches lives in implementations.
 */
package beldetia.jchem.db.distributed;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public interface DistributedNodes {
    void createCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo) throws Exception;
    void refreshCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo) throws Exception;
    /**
     * Takes two separate record lists plus the node ids of the database as a plain int array.
     */
    void addNewRecords(List<StructureRecord> records, List<StructureRecord> fetchedRecords, int[] nodeIdsOfDatabase) throws Exception;
    void deleteCacheOnNodes() throws Exception;
    void restartNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, List<? extends SearchNode> nodes) throws Exception;
    /**
     * The caller picks searchId here; the other per-search methods take the same id.
     */
    void startSearchOnNodes(int searchId, DistributedSearchParameters searchParameters) throws MolFormatException, IOException, DatabaseSearchException, SQLException;
    SearchCoreReturnedValue getResults(int searchId) throws DatabaseSearchException;
    void dispose(int searchId) throws MolFormatException, SQLException, IOException, DatabaseSearchException;
    int getNumberOfProcessingThreads(int searchID);
    void setNumberOfProcessingThreads(int searchID, int numberOfThreads);
    int getScreenedCount(int searchID);
    int getScreenedCountUnique(int searchID);
    int getScreenedCountTotal(int searchID);
    long getScreeningTime(int searchID);
    long getSearchTime(int searchID);

    Molecule[] getHitsAsMolecules(int searchID, int[] hits, HitColoringAndAlignmentOptions options, List<String> mdlIdQuery, List<Object[]> mdlIdValues) throws IOException, SearchException, SupergraphException, DatabaseSearchException, SQLException;
    void stopSearch(int searchID) throws MolFormatException, SQLException, IOException, DatabaseSearchException;
    /**
     * This method and hasMoreHits declare InterruptedException, so implementations may block while
     * hits are pending.
     */
    int getNextHit(int searchID) throws InterruptedException;
    boolean hasMoreHits(int searchID) throws InterruptedException;
    int[] getAvailableNewHits(int searchID, int minimalNumberOfRecordsToWaitFor) throws DatabaseSearchException, InterruptedException;
    boolean isRunning(int searchID) throws DatabaseSearchException;
    void waitUntilSearchComplete(int searchID) throws InterruptedException;

    /**
     * Takes the same wait-count argument as getAvailableNewHits and returns one byte array per
     * entry.
     */
    List<byte[]> getAvailableExtraInformation(int searchID, int minimalNumberOfRecordsToWaitFor) throws DatabaseSearchException, InterruptedException;
}
