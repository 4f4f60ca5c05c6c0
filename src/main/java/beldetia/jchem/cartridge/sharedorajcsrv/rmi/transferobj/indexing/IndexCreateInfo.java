/*
 * Collects every setting needed to create a new index. Table, index, session, duplicate-filtering,
 * error-handling and progress settings go to the field-wise IndexingInfo constructor. This class
 * keeps only the creation-specific values: the tablespace name, the stndzerConfig and
 * structFpConfig strings, fingerprint properties, the stereo flag, storageClose, the
 * auto-calculated Cts lists and the cache flag. All of its own fields are final and are set once
 * in the constructor, so the only later changes are the ones the parent allows.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

/**
 * Encapsulation for all information required to create an index.
 * 
 */
public class IndexCreateInfo extends IndexingInfo {

    private final String tablespaceName;
    private final String stndzerConfig;
    /**
     * This array and the two autoCalcCts arrays are stored and returned by reference, not copied,
     * so a caller that changes them afterwards changes what the getters return.
     */
    private final int[] fpProperties;
    private final boolean absoluteStereo;
    private final String storageClose;
    private final String structFpConfig;
    private final String[] autoCalcCts;
    private final String[] autoCalcCtsWcn;
    /**
     * loadCache is only stored, returned by isLoadCache and printed by toString in this class.
     */
    private final boolean loadCache;

    public IndexCreateInfo(final String baseSchemaName, final String baseTableName,
                           final String indexSchemaName, final String indexName,
                           final String indexPartition, final String indexTableQName,
                           final int idxSubType,
                           final String jcpropTableName,
                           final SessionInfo userInfo,
                           final String userAssignedOpId, final int threadCount,
                           final String structureColumn, final boolean duplicateFiltering,
                           final boolean exclusiveDuplicateFiltering, final boolean duplicateSearchTautomer,
                           final int insertSessionCount,
                           final String tablespaceName, final String stndzerConfig,
                           final int[] fpProperties, final String tablePartition,
                           final String structFpConfig, final boolean absoluteStereo,
                           final String storageClose, final String errorHandlingMode,
                           final String subtype,
                           final String[] autoCalcCts,
                           final String[] autoCalcCtsWcn,
                           final int progressRefreshPeriod,
                           final int remappedStructureColumnType,
                           final String errorTableName,
                           final boolean loadCache) {

        // The parent converts subtype to an int with tableTypeStringToInt and throws
        // IllegalArgumentException when insertSessionCount is below 0 or above 1, for example 2.
        // In that case none of the fields below are assigned. The call also reorders the
        // arguments: tablePartition arrives here after fpProperties but is passed to the parent
        // right after structureColumn.
        super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition, indexTableQName, idxSubType,
              jcpropTableName, userInfo, userAssignedOpId, threadCount,
              structureColumn, tablePartition, errorHandlingMode, subtype,
              duplicateFiltering, exclusiveDuplicateFiltering, duplicateSearchTautomer, insertSessionCount,
              progressRefreshPeriod, remappedStructureColumnType, errorTableName);
        this.tablespaceName = tablespaceName;
        this.stndzerConfig = stndzerConfig;
        this.fpProperties = fpProperties;
        this.structFpConfig = structFpConfig;
        this.absoluteStereo = absoluteStereo;
        this.storageClose = storageClose;
        this.autoCalcCts = autoCalcCts;
        this.autoCalcCtsWcn = autoCalcCtsWcn;
        this.loadCache = loadCache;
    }

    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public String getTablespaceName() {
        return tablespaceName;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public String getStorageClose() {
        return storageClose;
    }

    public String getStructFpConfig() {
        return structFpConfig;
    }

    public String[] getAutoCalcCts() {
        return autoCalcCts;
    }

    public String[] getAutoCalcCtsWcn() {
        return autoCalcCtsWcn;
    }

    public boolean isLoadCache() {
        return loadCache;
    }

    /**
     * Arrays go through JCartLogFunctions.toString instead of being appended directly, and the
     * parent's own description is nested inside the brackets.
     */
    public String toString() {
        return "IndexCreateInfo[" +
               super.toString() +
               ", tablespaceName=" + tablespaceName +
               ", stndzerConfig=" + stndzerConfig +
               ", fpProperties=" + JCartLogFunctions.toString(fpProperties) +
               ", absoluteStereo=" + absoluteStereo +
               ", storageClose=" + storageClose +
               ", structFpConfig=" + structFpConfig +
               ", autoCalcCts=" + JCartLogFunctions.toString(autoCalcCts) +
               ", autoCalcCtsWcn=" + JCartLogFunctions.toString(autoCalcCtsWcn) +
               ", loadCache=" + loadCache +
               "]";
    }


}
