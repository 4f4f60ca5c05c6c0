package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances are passed to the search node for a search.
 * All the data necessary for the distributed search except the target collection are encapsulated with an instance of this class.
 * the target collection is not encapsulated because it ties to a database connection and we must not
 * serialize it when it is sent between the hub and the nodes
 *
 */
public class DistributedSearchParameters implements Serializable {

    /**
     * Keeps the serialized form stable while instances are sent between the hub and the nodes.
     */
    private static final long serialVersionUID  = -3642336359475287964L;
    
    private String            tableName;
    private String            indexTable;
    private String            indexColumn;
    private IntVector         filterIdList;
    private IntVector         filterIdNotList;
    private int[]             queryFp;

    // we have only one query 
    private String            queryStructure;
    private Molecule          queryMol;
   
    private int               runMode;
    private JChemSearchOptions jChemSearchOptions;
    private int               threadPriority;
    private int               numberOfProcessingThreadsEffectiveScreen;
    private int               numberOfProcessingThreadsIneffectiveScreen;
    /**
     * Carried for the node but not applied by setupJChemSearch and not printed by toString.
     */
    private byte[][]          sortedFilterVectorRowId;
    
    /**
     * Stop request flag shared between the hub and the node.
     */
    private AtomicBoolean isStopRequested = new AtomicBoolean(false);
    
    /**
     * Copies the node-side settings into a fresh JChemSearch; null fields and a zero thread
     * priority are skipped, so the instance keeps its own defaults for them.
     */
    public static void setupJChemSearch(JChemSearch jchemSearch, DistributedSearchParameters searchParameters) {
        if (searchParameters.filterIdList != null) {
            jchemSearch.setFilterIDList(searchParameters.filterIdList.toArray());
        }
        
        if (searchParameters.filterIdNotList != null) {
            jchemSearch.setFilterIDNotList(searchParameters.filterIdNotList.toArray());
        }
        
        if (searchParameters.queryFp != null) {
            jchemSearch.setQueryFingerprint(searchParameters.queryFp);
        }
        
        if (searchParameters.queryStructure != null) {
            jchemSearch.setQueryStructure(searchParameters.queryStructure);
        }
        
        // When both a query string and a query molecule are set, the molecule wins because it is
        // applied last.
        if (searchParameters.queryMol != null) {
            jchemSearch.setQueryStructure(searchParameters.queryMol);
        }
        
        jchemSearch.setRunMode(searchParameters.runMode);
        
        if (searchParameters.jChemSearchOptions != null) {
            
            JChemSearchOptions searchOptions = searchParameters.jChemSearchOptions;
            // This clears the filter query on the shared options object itself, so the hub's copy
            // loses it too if the object is not a serialized copy.
            if (searchOptions.getFilterQuery() != null){
                // the filter query is not passed to the node search
                searchOptions.setFilterQuery(null);
            }
            
            jchemSearch.setSearchOptions(searchOptions);
        }
        
        if (searchParameters.threadPriority != 0) {
            jchemSearch.setThreadPriority(searchParameters.threadPriority);
        }
        // Order 0 is always forced on the node, whatever the hub asked for.
        jchemSearch.setOrder(0);

        // the thread count of the effective screen step is used for the node search
        jchemSearch.setNumberOfProcessingThreads(searchParameters.numberOfProcessingThreadsEffectiveScreen);
        // Only the effective screen thread count is applied; the ineffective screen count is
        // carried but never used here.
        jchemSearch.setStructureTable(searchParameters.tableName);

    }
    
    
    
    public void setFilterIdList(IntVector filterIdList) {
        this.filterIdList = filterIdList;
    }

    public void setFilterIdNotList(IntVector filterIdNotList) {
        this.filterIdNotList = filterIdNotList;
    }


    public IntVector getFilterIdList() {
        return filterIdList;
    }

    public IntVector getFilterIdNotList() {
        return filterIdNotList;
    }

    
    public void setQueryFp(int[] queryFp) {
        this.queryFp = queryFp;
    }
    
    
    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
    }
    
    
    public void setQueryMol(Molecule queryMol) {
        this.queryMol = queryMol;
    }
    
    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }


    public int getRunMode() {
        return runMode;
    }

    public void setJChemSearchOptions(JChemSearchOptions jChemSearchOptions) {
        this.jChemSearchOptions = jChemSearchOptions;
    }

    public JChemSearchOptions getJChemSearchOptions() {
        return jChemSearchOptions;
    }
    
    
    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    
    
    public int getNumberOfProcessingThreadsEffectiveScreen() {
        return numberOfProcessingThreadsEffectiveScreen;
    }

    public int getNumberOfProcessingThreadsIneffectiveScreen() {
        return numberOfProcessingThreadsIneffectiveScreen;
    }

    public void setNumberOfProcessingThreadsEffectiveScreen(int numberOfProcessingThreadsEffectiveScreen) {
        this.numberOfProcessingThreadsEffectiveScreen = numberOfProcessingThreadsEffectiveScreen;
    }

    public void setNumberOfProcessingThreadsIneffectiveScreen(int numberOfProcessingThreadsIneffectiveScreen) {
        this.numberOfProcessingThreadsIneffectiveScreen = numberOfProcessingThreadsIneffectiveScreen;
    }
    
    
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
    
    
    public String getIndexTable() {
        return indexTable;
    }

    /**
     * The getter is getIndexTable, so bean-style tools will not pair these; a non-null index table
     * switches the node into cartridge mode.
     */
    public void setIndexedTable(String indexTable) {
        this.indexTable = indexTable;
    }


    public String getIndexColumn() {
        return indexColumn;
    }

    public void setIndexedColumn(String indexColumn) {
        this.indexColumn = indexColumn;
    }


    /**
     * Returns whether a single node is enough for the search: the search on nodes uses a DB connection
     * and the search options need the hash and the original structure only.
     * @return true if only one node is needed
     */
    public boolean isOnlyOneNodeNeeded() {
        // Depends on the global DistributedParameters flag, so the answer can change between calls
        // if that flag is switched.
        return DistributedParameters.INSTANCE.isSearchUseConnection() 
                && MolSetSearch.getNeededData(jChemSearchOptions) == TargetCollection.NEEDED_DATA.HASH_AND_ORIGINAL_STRUCTURE;
    }
    
    
    @Override
    public String toString() {
        // The lists are printed by size only and the query fields are left out, which keeps large
        // payloads out of logs.
        return new StringBuilder()
                .append("tableName: ").append(tableName).append(", ")
                .append("indexTable: ").append(indexTable).append(", ")
                .append("indexColumn: ").append(indexColumn).append(", ")
                .append("filterIdList (size): ").append(filterIdList == null ? "null" : filterIdList.size()).append(", ")
                .append("filterIdNotList (size): ").append(filterIdNotList == null ? "null" : filterIdNotList.size()).append(", ")
                .append("runMode: ").append(runMode).append(", ")
                .append("jchemSearchOptions: ").append(jChemSearchOptions).append(", ")
                .append("threadPriority: ").append(threadPriority).append(", ")
                .append("numberOfProcessingThreadsEffectiveScreen: ").append(numberOfProcessingThreadsEffectiveScreen).append(", ")
                .append("numberOfProcessingThreadsIneffectiveScreen: ").append(numberOfProcessingThreadsIneffectiveScreen)
                .toString();
    }



    public void setFilterRowIdList(byte[][] sortedFilterVectorRowId) {
        this.sortedFilterVectorRowId = sortedFilterVectorRowId;
    }



    public byte[][] getFilterRowIdList() {
        return sortedFilterVectorRowId;
    }



    /**
     * Returns object which is used by the client to mark stop request. It is returned, so the client can use this exact instance 
     * for synchronizing purposes. 
     * @return the stop request flag
     */
    public AtomicBoolean isStopRequested(){
        // The same AtomicBoolean is returned on every call, so a stop set by one holder is seen by
        // everyone sharing this instance.
        return isStopRequested;
    }



    /**
     * Replacing the flag breaks the sharing with anyone still holding the old instance.
     */
    public void setIsStopRequested(AtomicBoolean isStopRequested) {
        this.isStopRequested = isStopRequested;
    }
    

}
