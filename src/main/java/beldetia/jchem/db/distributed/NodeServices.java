package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * These services run on the side of the search node and are invoked from the hub.
 * So NodeServices provides middle-level services to the hub.
 */
public enum NodeServices {

    INSTANCE;

    private final static Logger logger = Logger.getLogger(NodeServices.class.getName());

    /**
     * Not used within this enum.
     */
    public static final int RECORD_LIST_MAX_SIZE = 100;

    
    /**
     * Starts a particular search on the node using a newly created JChemSearch instance
     * working on the given target collection.
     * @param targetCollection
     * @param searchParameters
     * @return started JChemSearch
     * @throws MolFormatException
     * @throws IOException 
     * @throws SQLException 
     * @throws DatabaseSearchException 
     */
    public JChemSearch startSearchOnNodes(CurrentTargetCollection targetCollection,
                                          DistributedSearchParameters searchParameters) throws MolFormatException, 
                                          IOException, 
                                          DatabaseSearchException, 
                                          SQLException {

        // A non-null index table means cartridge mode, where the search is built on the index
        // table and column.
        boolean cartridgeMode = searchParameters.getIndexTable() != null;
        JChemSearch jChemSearch;
        if (cartridgeMode){
            jChemSearch = new JChemSearch(searchParameters.getIndexTable(), searchParameters.getIndexColumn());
        } else {
            jChemSearch = new JChemSearch();
        }

        jChemSearch.setTargetCollection(targetCollection);
        
        DistributedSearchParameters.setupJChemSearch(jChemSearch, searchParameters);
        // run() is called before returning, so the caller gets an already started search and polls
        // it for hits.
        jChemSearch.run();
        return jChemSearch;
    }


    /**
     * Returns:
     * 1. AvailableHitsOnNode.getHits(): IDs previously not returned.
     *                  All the new IDs are collected in a single array regardless whether
     *                  they come in the same block or distributed among several blocks. The ordering among the IDs is not important in this context, 
     *                  the caller can put all the IDs into a set.
     * 2. AvailableHitsOnNode.isRunning(): whether the process is running on the node
     *                  
     * @param jChemSearch
     * @return the new hits, or null if there is no search
     * @throws InterruptedException 
     * @throws DatabaseSearchException 
     */
    public AvailableHitsOnNode getAvailableNewHits(JChemSearch jChemSearch) throws InterruptedException, DatabaseSearchException {
        if (jChemSearch == null) {
            return null;
        }
        
        AvailableHitsOnNode availableHitsOnNode = new AvailableHitsOnNode();
        
        // the ordering is relevant: first we check is isRunning() then, if is has returned false (it has stopped) 
        // then we are sure that getAvailableNewHits() returns all the hits checking all the blocks
        // we might get some hits extra if a block has opened and has been finished during our calculation, 
        // but no hit will be omitted
        availableHitsOnNode.setRunning(jChemSearch.isRunning());
        availableHitsOnNode.setHits(jChemSearch.getAvailableNewHits(0));
        // The extra information is pulled right after the hits, so the two arrays are expected to
        // line up entry by entry.
        availableHitsOnNode.setExtraInformation((byte[][])jChemSearch.getAvailableExtraInformation(0).toArray());
        
        return availableHitsOnNode;
        
        }
    
    /**
     * Merges the hits of the nodes still being polled into hits; a node reported as stopped is
     * cleared in nodeCheckNeeded, so its last batch is taken once and then skipped. Returns true
     * if any polled node is still running.
     */
    public boolean reduceAvailableNewHits(boolean[] nodeCheckNeeded, IntVector hits, AvailableHitsOnNode[] availableHitsOnNodes) 
            throws InterruptedException, DatabaseSearchException {
        
        boolean isRunning = false;
        
        // nodeCheckNeeded must be at least as long as availableHitsOnNodes; a null entry is
        // skipped without changing its flag.
        for (int i = 0; i < availableHitsOnNodes.length; i++) {

            AvailableHitsOnNode availableHitsOnNode = availableHitsOnNodes[i];
            if ((availableHitsOnNode == null) || (!nodeCheckNeeded[i])) {
                continue;
            }
            
            if (availableHitsOnNode.isRunning()) {
                isRunning = true;
            } else {
                // the search has finished no need to pull it further
                nodeCheckNeeded[i] = false;
            }
            
            int[] newHits = availableHitsOnNode.getHits();
            hits.addAll(newHits);
        }
        
        return isRunning;
    }

    /**
     * Same reduction as reduceAvailableNewHits for the extra information, clearing the same flags;
     * calling both on one flags array makes the second skip nodes the first already cleared.
     */
    public boolean reduceAvailableExtraInformation(boolean[] nodeCheckNeeded, List<byte[]> hits, AvailableHitsOnNode[] availableHitsOnNodes) 
            throws InterruptedException, DatabaseSearchException {
        
        boolean isRunning = false;
        
        for (int i = 0; i < availableHitsOnNodes.length; i++) {

            AvailableHitsOnNode availableHitsOnNode = availableHitsOnNodes[i];
            if ((availableHitsOnNode == null) || (!nodeCheckNeeded[i])) {
                continue;
            }
            
            if (availableHitsOnNode.isRunning()) {
                isRunning = true;
            } else {
                // the search has finished no need to pull it further
                nodeCheckNeeded[i] = false;
            }
            
            byte[][] newHits = availableHitsOnNode.getExtraInformation();
            for (int j = 0; j < newHits.length; j++) {
                hits.add(newHits[j]);
            }
        }
        
        return isRunning;
    }


    /**
     * Only stops the search; nothing is released here, and a null search is ignored.
     */
    public void dispose(JChemSearch jChemSearch) throws MolFormatException,
            SQLException, IOException, DatabaseSearchException {

        // stopping the search
        if (jChemSearch != null)
            jChemSearch.setRunning(false);

    }
    
    public boolean isRunning(JChemSearch jChemSearch) {
        if (jChemSearch == null) {
            return false;
        }
        
        return jChemSearch.isRunning();
    }
    
    /**
     * Null entries count as not running; an empty list gives false.
     */
    public boolean reduceIsRunning(List<Boolean> nodeIsRunningList) {
        for (Boolean nodeIsRunning: nodeIsRunningList) {
            
            if (nodeIsRunning != null && nodeIsRunning) {
                return true;
            }
            
        }
        return false;
    }

    /**
     * Gather the found records.
     * @param jChemSearch
     * @return the result contexts and the exception of the search
     */
    public ResultOnNode getResults(JChemSearch jChemSearch) {
        
        // With no search, an empty result without an exception is returned so the reduce step can
        // still add it.
        if (jChemSearch == null) {
            ResultOnNode resultOnNode = new ResultOnNode();
            resultOnNode.setResultContexts(Collections.<ResultContext> emptyList());
            resultOnNode.setException(null);
            return resultOnNode;
        }

        SearchCoreReturnedValue searchCoreReturnedValue = jChemSearch.getResultContext();

        ResultOnNode resultOnNode = new ResultOnNode();
        List<ResultContext> resultContextList = new ArrayList<ResultContext>();
        for (ResultContext iSContext : searchCoreReturnedValue.getResults()) {
            // Each context is rebuilt through ContextFactory before being sent to the hub.
            resultContextList.add(ContextFactory.createResultContext(iSContext));
        }
        resultOnNode.setResultContexts(resultContextList);
        resultOnNode.setException(searchCoreReturnedValue.getException());
        
        return resultOnNode;
    }
    
    
    /**
     * All contexts are concatenated in list order; only the first non-null exception is kept, and
     * later ones are dropped.
     */
    public SearchCoreReturnedValue reduceResults(List<ResultOnNode> resultOnNodeList){
        List<ResultContext> searchContext = new ArrayList<ResultContext>();
        Throwable exception = null;
        
        for (ResultOnNode resultOnNode: resultOnNodeList){
            List<ResultContext> contextsOnNode = resultOnNode.getResultContexts();
            searchContext.addAll(contextsOnNode);
            
            if (exception == null){
                exception = resultOnNode.getException();
            }
        }
        
        return new SearchCoreReturnedValue(searchContext, exception);
    }



    /**
     * Simply stops searching.
     * @throws DatabaseSearchException 
     * @throws IOException 
     * @throws SQLException 
     * @throws MolFormatException 
     */
    public void stopSearch(JChemSearch jChemSearch) throws MolFormatException, 
            SQLException, IOException, DatabaseSearchException {

        if (jChemSearch != null)
            jChemSearch.setRunning(false);

    }

    /**
     * Generates depicted hit molecules for the set of requested HitID values (hit ID = structure version ID in database).
     * @param idList: hit ID-s
     * @return molecules and data field values, or null if there is no search
     * @throws SQLException
     * @throws IOException
     * @throws SearchException
     * @throws SupergraphException
     * @throws DatabaseSearchException 
     */

    public HitDisplayResultOnNode getHitsAsMolecules(JChemSearch jChemSearch, int[] idList, HitColoringAndAlignmentOptions options, List<String> dataFieldNames) 
            throws SQLException, IOException, SearchException, SupergraphException, DatabaseSearchException{
        
        if (jChemSearch == null) {
            return null;
        }
        
        List<Object[]> dataFieldValues = new ArrayList<Object[]>();
        Molecule[] molecules = jChemSearch.getHitsAsMolecules(idList, options, dataFieldNames, dataFieldValues);
        
        return new HitDisplayResultOnNode(molecules, dataFieldValues);

    }

    
    /**
     * Merges the node results: the first non-null molecule and data field value is kept at each position.
     * Only the length of the idList is used here.
     * @param hitDisplayResultOnNodeList
     * @param idList
     * @param options
     * @param dataFieldNames
     * @return the merged molecules
     */
    public Molecule[] reduceHitsAsMolecules(List<HitDisplayResultOnNode> hitDisplayResultOnNodeList, int[] idList, HitColoringAndAlignmentOptions options, 
            List<String> dataFieldNames, List<Object[]> dataFieldValues){
        
        // The output length follows idList, so every node must return arrays at least this long.
        Molecule[] molecules = new Molecule[idList.length];

        for (HitDisplayResultOnNode hitDisplayResultOnNode: hitDisplayResultOnNodeList){

            // dataFieldValues must come in holding one slot per id; dfFull.next() throws if a node
            // returns more rows than that list has.
            if (dataFieldNames != null) {
                ListIterator<Object[]> dfFull = dataFieldValues.listIterator();
                ListIterator<Object[]> dfNew = hitDisplayResultOnNode.getDataFieldValues().listIterator();
                
                while (dfNew.hasNext()) {

                    Object[] newValue = dfNew.next();
                    Object[] oldValue = dfFull.next();
                    
                    // A slot that is already filled is never overwritten, so the first node in
                    // list order wins.
                    if (oldValue == null && newValue != null) {
                        dfFull.set(newValue);
                    }
                }
            }
        
            Molecule[] newMolecules = (Molecule[]) hitDisplayResultOnNode.getMolecules();
            
            for (int i = 0; i < molecules.length; i++) {
            
                if (molecules[i] == null && newMolecules[i] != null) {
                    molecules[i] = newMolecules[i];
                }
            
            }
            
        }
        
        return molecules;
    }



    /**
     * Marks the changes in the update log table and deletes the marked ones.
     * @param distributedTableInfo 
     * @param cacheUpdaterType 
     * @throws PersistenceException 
     * @throws SQLException 
     */
    public void clearUpdateLogTable(ConnectionHandler conh, DistributedTableInfo distributedTableInfo, CacheUpdaterType cacheUpdaterType) 
            throws PersistenceException, SQLException{
        if (logger.isLoggable(Level.FINEST)){
            logger.log(Level.FINEST, "update log clearance started, tableName=" + distributedTableInfo.getTableName());
        }
        // Changes are marked first and only the marked rows are deleted, so rows logged in between
        // are kept for the next run.
        CacheUpdater cult = cacheUpdaterType.createCacheUpdater(conh, CacheRegistrationUtil.getCacheID(), distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable());
        cult.markChanges(conh);
        // Committing between the two steps makes the marks visible before the deletion when
        // autocommit is off.
        if (!conh.getConnection().getAutoCommit()){conh.getConnection().commit();}
        cult.deleteMarkedChanges(conh);
        if (!conh.getConnection().getAutoCommit()){conh.getConnection().commit();}
        if (logger.isLoggable(Level.FINEST)){
            logger.log(Level.FINEST, "update log clearance finished, tableName=" + distributedTableInfo.getTableName());
        }
    }

}
