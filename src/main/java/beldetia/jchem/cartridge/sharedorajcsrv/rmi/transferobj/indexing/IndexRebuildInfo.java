/*
 * Describes a rebuild of an existing index. The shared settings are read from the index descriptor
 * by the IndexingInfo constructor, which can throw SQLException. This class adds the tablespace,
 * storage and stdConfig strings, whether to skip recalculation, and whether to load the cache. All
 * the added fields are final except skipAutoCalcCt, which lives in the parent.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.sql.SQLException;

/**
 * RMI transfer object for rebuild index service.
 *
 */
public class IndexRebuildInfo extends IndexingInfo {

    private final String tableSpace;
    private final String storage;
    private final String stdConfig;
    private final boolean skipRecalculation;
    private final boolean loadCache;

    public IndexRebuildInfo(final JccIndexDescriptor idesc, final SessionInfo userInfo,
                            final String userAssignedOpId, final int threadCount,
                            String errorHandlingMode,
                            final int insertSessionCount,
                            final String tableSpace, final String storage, final String stdConfig,
                            final boolean skipRecalculation, final boolean skipAutoCalcCt,
                            String errorTableName, final boolean loadCache) throws SQLException {

        super(idesc, userInfo, userAssignedOpId, threadCount, errorHandlingMode, insertSessionCount, errorTableName);
        this.tableSpace = tableSpace;
        this.storage = storage;
        this.stdConfig = stdConfig;
        this.skipRecalculation = skipRecalculation;
        // skipAutoCalcCt is the protected field of IndexingInfo and is read back through
        // isSkipAutoCalcCt. Among these classes only this constructor assigns it, so it stays
        // false for create and alter requests.
        this.skipAutoCalcCt = skipAutoCalcCt;
        this.loadCache = loadCache;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public String getStorage() {
        return storage;
    }

    public String getStdConfig() {
        return stdConfig;
    }

    public boolean isSkipRecalculation() {
        return skipRecalculation;
    }

    public boolean isLoadCache() {
        return loadCache;
    }

    /**
     * skipAutoCalcCt appears in the text through the parent's toString, not through this method.
     */
    public String toString() {
        return "IndexRebuildInfo[" +
               super.toString() +
               ", tableSpace=" + tableSpace +
               ", storage=" + storage +
               ", stdConfig=" + stdConfig +
               ", skipRecalculation=" + skipRecalculation +
               ", loadCache=" + loadCache +
               "]";
    }

}
