package beldetia.jchem.db;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.util.Timer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * JChemSearchCore performs structure search in JDBC databases.
 *
 * @see beldetia.jchem.base.search.GeneralProgressiveResultHandler
 */
public interface JChemSearchCore {

    /**
     * Runs the search defined by the given parameters.
     * @see beldetia.jchem.db.distributed.DistributedSearchParameters
     * @param jchemSearchParameters Set of parameters according to which searching will run
     * @return SearchCoreReturnedValue Object containing searching informations
     * @throws PersistenceException PersistenceException
     * @throws SQLException SQLException
     * @throws DatabaseSearchException DatabaseSearchException
     * @throws MolFormatException MolFormatException
     * @throws IOException IOException
     * @throws InterruptedException InterruptedException
     */
    SearchCoreReturnedValue searchCore(DistributedSearchParameters jchemSearchParameters) throws PersistenceException, SQLException, DatabaseSearchException, MolFormatException, IOException, InterruptedException;

    /**
     * Handles the case when the search has no result.
     */
    void searchIsEmpty();

    /**
     * Finalizes the search core and frees its resources.
     * @throws MolFormatException MolFormatException
     * @throws IOException IOException
     * @throws DatabaseSearchException DatabaseSearchException
     * @throws SQLException SQLException
     */
    void dispose() throws MolFormatException, SQLException, IOException, DatabaseSearchException;

    /**
     * Returns the exception if it is thrown during search or dispose.
     * @return Exception
     */
    Throwable getException();

    /**
     * Returns the query structure as a string.
     * See getQueryMol().
     * @return query structure
     */
    String getQueryStructure();

    /**
     * Returns the query molecule.
     * See setQueryStructure(Molecule) and getQueryStructure().
     * @return query molecule
     */
    Molecule getQueryMol();

    /**
     * Returns the query fingerprint.
     * @return int[]
     */
    int[] getQueryFingerprint();

    /** Sets the query structure for search.
     * @param queryStructure query structure as a string
     */
    void setQueryStructure(String queryStructure);

    /**
     * Sets the query molecule.
     * The current query previously set by setQueryStructure()
     * will be overwritten.
     * See getQueryMol().
     * @param queryMol query molecule
     */
    void setQueryStructure(Molecule queryMol);

    /**
     * Set a fingerprint for searching.
     * @param fingerprint Query fingerprint
     */
    void setQueryFingerprint(int[] fingerprint);

    /**
     * Returns the number of processing threads used during database search.
     * @return number of processing threads
     */
    int getNumberOfProcessingThreads();

    /**
     * Cleans all results.
     */
    void cleanResults();

    /**
     * Returns the last progress message.
     * This function may be useful when the search is running. It gives you a piece of information
     * about the search process.
     * @return String
     */
    String getProgressMessage();

    /**
     * Returns the number of the resulting molecules from the query.
     * @return int
     */
    int getResultCount();

    /**
     * Returns whether the maximum result count reached.
     * @return boolean
     */
    boolean isMaxResultCountReached();

    /**
     * Returns whether the maximum time reached.
     * @return boolean
     */
    boolean isMaxTimeReached();

    /**
     * Returns the number of screened hits.
     * @return screen count
     */
    int getScreenedCount();

    /**
     * Returns the number of screened unique hits.
     * @return unique screen count
     */
    int getScreenedCountUnique();

    /**
     * Returns the total number of screened hits.
     * @return total screen count
     */
    int getScreenedCountTotal();

    /**
     * Returns the collected IDs of screened hits.
     * @return int[]
     */
    int[] getScreenedResults();

    /**
     * Returns the time elapsed for the screening in milliseconds.
     * @return time elapsed for screening in ms
     */
    long getScreeningTime();

    /**
     * Returns the time elapsed before the first hit in milliseconds.
     * @see #getScreeningTime()
     * @see #getSearchTime()
     * @return time before first hit
     */
    long getFirstHitTime();

    /**
     * Returns the search time in milliseconds.
     * @see #getScreeningTime()
     * @see #getFirstHitTime()
     * @return search time
     */
    long getSearchTime();

    /**
     * Returns whether the target is markush.
     * @return true if target is markush, otherwise false
     */
    boolean isTargetMarkush();

    /**
     * Returns the enumeration count after a markush target search.
     * @return Int
     */
    int getEnumerationCount();

    /**
     * Returns whether the search is licensed.
     * @return true if licensed, otherwise false
     */
    boolean isLicensed();

    /**
     * Sets the license environment that will be used for the licensing subsystem.
     * @param environment the license environment
     */
    void setLicenseEnvironment(String environment);

    /**
     * Sets the info message.
     * @param infoMessage String
     */
    void setProgressMessage(String infoMessage);

    /**
     * Returns decomposition results as RgDecompResults.
     * @param molIDs IDs of targets
     * @param queryCount Number of queries
     * @return RgDecompResults
     * @throws MolFormatException MolFormatException
     * @throws beldetia.sss.search.SearchException SearchException
     * @throws PersistenceException PersistenceException
     */
    RgDecompResults getHitsAsRgDecomp(int[] molIDs, int queryCount) throws MolFormatException, SearchException, PersistenceException;

    /**
     * Collects target structures from the database and returns them as an
     * array of Molecule-s.
     * @param screenedResults IDs of the relevant target molecules in  table
     * @param coloringAndAlignmentOptions Parameters for coloring and alignment
     * @param fieldNameList Field names of the database that should be displayed at the results
     * @param targetArray field data of the hits
     * @return Molecule array of selected target structures
     * @throws java.io.IOException IOException
     * @throws beldetia.sss.search.SearchException SearchException
     * @throws beldetia.enumeration.supergraph.SupergraphException SupergraphException
     * @throws PersistenceException PersistenceException
     * @throws SQLException SQLException
     * @throws DatabaseSearchException DatabaseSearchException
     */
    Molecule[] getHitsAsMolecules(int[] screenedResults, HitColoringAndAlignmentOptions coloringAndAlignmentOptions, List<String> fieldNameList, List<Object[]> targetArray) throws IOException, SearchException, beldetia.enumeration.supergraph.SupergraphException, DatabaseSearchException, PersistenceException, SQLException;

    /**
     * Collects target structures from the database and returns them as a
     * HitDisplayTool object.
     * @param searchOptions JChemSearchOptions
     * @param screenedResults IDs of the relevant target molecules in the table
     * @param colorTools Parameters for coloring and alignment
     * @param fieldNameList Field names of the database that should be displayed at the results
     * @param targetArray field data of the hits
     * @param supergraphChildren List for supergraph search results
     * @param hiliteOverlayStore List for storing coloring and alignment data
     * @return HitDisplayTool
     * @throws java.io.IOException IOException
     * @throws beldetia.sss.search.SearchException SearchException
     * @throws beldetia.enumeration.supergraph.SupergraphException SupergraphException
     * @throws DatabaseSearchException DatabaseSearchException
     * @throws PersistenceException PersistenceException
     * @throws SQLException SQLException
     */
    HitDisplayTool getHitsAsHitDisplayTool(JChemSearchOptions searchOptions, int[] screenedResults, HitColoringAndAlignmentOptions colorTools, List<String> fieldNameList, List<Object[]> targetArray, List<? super Molecule> supergraphChildren, List<byte[]> hiliteOverlayStore) throws IOException, SearchException, beldetia.enumeration.supergraph.SupergraphException, DatabaseSearchException, PersistenceException, SQLException;

    /**
     * Returns the current event info.
     * @return eventinfo String
     */
    String getEventInfo();

    /**
     * Returns the storage information.
     * @return storage information String
     */
    String getStorageInfo();

    /**
     * Sets whether warnings are sent to standard error.
     * @param sendInfoToStdErr boolean
     */
    void setInfoToStdError(boolean sendInfoToStdErr);

    /**
     * Info messages are sent to a buffer for later use
     * if this buffer is set. To disable this feature
     * set null.
     * @param buffer StringBuilder or null
     */
    void setInfoToErrBuf(StringBuilder buffer);

    /**
     * Sets the structure table to search in.
     * @param tableName_ table name
     * @throws PersistenceException PersistenceException
     */
    void setStructureTable(String tableName_) throws PersistenceException;

    /**
     * Checks the preconditions of the search.
     * @throws IllegalArgumentException IllegalArgumentException
     * @throws SQLException SQLException
     */
    void checkPreconditions() throws IllegalArgumentException, SQLException;

    /**
     * Sets the connection handler used by this class.
     *
     * @param connectionHandler connection handler to be used this instance
     */
    void setConnectionHandler(ConnectionHandler connectionHandler);

    /**
     * Returns the error concerning database cache.
     * @return null if no error occurred,
     * otherwise a message reporting the error
     */
    String getCacheError();

    /**
     * Closes the search core.
     * @throws PersistenceException
     */
    void close() throws PersistenceException;

    /**
     * Returns the time spent loading the cache.
     * @return Time spent loading the cache, in milliseconds 
     * @throws IllegalStateException if the cache is not loaded
     * @throws PersistenceException
     */
    long getCacheLoadTime() throws IllegalStateException, PersistenceException;

    /**
     * Returns the estimated size of the ID cache.
     * @return The estimated size of the ID cache
     * @throws IllegalStateException if the ID cache is not loaded
     * @throws PersistenceException
     */
    double getCacheSizeEstimate() throws IllegalStateException, PersistenceException;

    /**
     * Returns the size of the ID cache.
     * @return The size of the ID cache
     * @throws IllegalStateException if the ID cache is not loaded
     * @throws PersistenceException
     */
    double getCacheSize() throws IllegalStateException, PersistenceException;

    /**
     * Sets the timer used during search.
     * @param timer Timer
     */
    void setTimer(Timer timer);

    /**
     * Sets the target collection.
     * @param targetCollection Target collection
     */
    void setTargetCollection(CurrentTargetCollection targetCollection);

    /**
     * Sets an error during the progressive search and stops the progressive queue.
     * @param error Exception thrown
     */
    void setErrorAndStopProgressive(Throwable error);

    /**
     * Returns the ID of the next available hit.
     * @throws InterruptedException If search is interrupted.
     * @return ID of the next available hit
     */
    int getNextHit() throws InterruptedException;

    /**
     * Checks whether there are more hits to process.
     * @throws InterruptedException If search is interrupted.
     * @return true if more hits can be expected, false otherwise.
     */
    boolean hasMoreHits() throws InterruptedException;

    /**
     * Returns available new hit IDs.
     * @param timeout Time to wait for the new hit IDs
     * @throws DatabaseSearchException
     * @throws InterruptedException If search is interrupted
     * @return Array containing the available new hit IDs
     */
    int[] getAvailableNewHits(int timeout) throws DatabaseSearchException, InterruptedException;


    /**
     * Returns available new extra information for the hits.
     * @param timeout Time to wait for the new extra information
     * @throws DatabaseSearchException
     * @throws InterruptedException If search is interrupted
     * @return List containing the available new extra information
     */
    List<byte[]> getAvailableExtraInformation(int timeout) throws DatabaseSearchException, InterruptedException;

    /**
     * Sets the progressive result handler to be used during the search.
     * @param progh Progressive result handler
     */
    void setProgressiveResultHandler(GeneralProgressiveResultHandler progh);
}
