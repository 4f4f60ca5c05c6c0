/*
 * Writes index entries into the index table through an UpdateHandler, one row per consume call, on
 * a connection taken from the connection manager. Each row's cd_id comes either from the entry's
 * structure record or from a counter that may be shared between inserters. The connection is
 * committed whenever that counter sits on a multiple of the configured interval. A failing row is
 * reported and replaced by an empty row marked invalid, and a negative cd_id from the handler
 * marks a duplicate whose first rowid is looked up for the exception. close releases the lookup
 * statement, the handler and the connection, committing first.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.DmlImpl;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It inserts index entries into the index table.
 *
 *
 */
public class IndexDataInserter implements IndexDataConsumer {

    private static final Logger logger = Logger.getLogger(IndexDataInserter.class.getName());
    private IndexingInfo indexingInfo;
    /**
     * May be shared with other inserters when passed in; besides giving cd_ids it decides when
     * commits happen.
     */
    private AtomicInteger cdIdCounter;
    private ConnectionHandler ch;
    private RowDataCreator rdc;
    private UpdateHandler uh;
    private PreparedStatement _cdIdToRowidConverter;
    private IndexingErrorHandler indexingErrorHandler;
    /**
     * Read from the idx.commit.interval config key with a default of 1000; zero or a negative
     * value turns periodic commits off.
     */
    private final long commitInterval;
    /**
     * If it is not null, then the cache will be reloaded within the insert immediately.
     */
    private final IndexingCacheLoader indexingCacheLoader;

    public IndexDataInserter(
            final IndexingInfo ii,
            final AtomicInteger cdIdCounter,
            final IndexingErrorHandler indexingErrorHandler,
            final IndexingCacheLoader indexingCacheLoader)
            throws Exception {
        indexingInfo = ii;
        // Without a shared counter a private one starts at 0, so the first generated cd_id is 1.
        if (cdIdCounter == null) {
            this.cdIdCounter = new AtomicInteger(0);
        
        } else {
            this.cdIdCounter = cdIdCounter;
        }
        this.indexingErrorHandler = indexingErrorHandler;
        this.commitInterval = JccConfig.getInstance().getLong("idx.commit.interval", 1000L);
        setUpUpdateHandler();
        this.indexingCacheLoader = indexingCacheLoader;
    }

    private void setUpUpdateHandler() throws Exception {
        // Any failure closes whatever was already opened and is then rethrown, so the constructor
        // fails.
        try {
            ch = JccConnectionManager.getInstance().getConnectionHandler(
                    indexingInfo,
                    getClass().getSimpleName());
            // The two extra columns, validity and structure, are the additional columns 1 and 2
            // used in the setValueForAdditionalColumn calls below.
            uh = new UpdateHandler(
                    ch,
                    2,
                    indexingInfo.getIndexTableQName(),
                    indexingInfo.getValidityColumnName()+ "," + indexingInfo.getStructureColumnName(),
                    indexingInfo.getBaseSchemaName()+"."+indexingInfo.getBaseTableName(),
                    indexingInfo.getIndexedColumn()
            );
            uh.setEmptyStructuresAllowed(true);
            // The nf option makes the handler ignore chemical-terms exceptions; the same flag is
            // given to the row data creator below.
            uh.setIgnoreChemicalTermsExceptions(IndexingErrorHandlingOptions.is(indexingInfo, "nf"));
            uh.setChemTermCalc(!indexingInfo.isSkipAutoCalcCt());
            uh.setLoggingEnabled(false);
            // all data are valid at once here
            uh.setValueForAdditionalColumn(1, 0, 2);
            // Passes 1 to the handler when duplicate filtering is on and 2 when it is off.
            uh.setDuplicateFiltering(indexingInfo.isDuplicateFiltering()
                    ? 1 : 2);
            // This creator is used in consume only to build the empty row written after a failure.
            rdc = DmlImpl.getRowDataCreator(
                    ch,
                    indexingInfo,
                    true,
                    true,
                    IndexingErrorHandlingOptions.is(indexingInfo, "nf"),
                    !indexingInfo.isSkipAutoCalcCt(),
                    false);

            JccConnectionManager.setSqlTrace(ch.getConnection(), true);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() throws Exception {
        try {
            if (_cdIdToRowidConverter != null) {
                _cdIdToRowidConverter.close();
            }
        } finally {
            try {
                if (uh != null) {
                    uh.close();
                }
            } finally {
                if (ch != null) {
                    try {
                        ch.getConnection().commit();
                    } catch (SQLException sqlException) {
                        ch.getConnection().rollback();
                        throw sqlException;
                    } finally {
                        JccConnectionManager.getInstance().close(ch);
                    }
                }
            }
        }
    }

    /**
     * It inserts the indexEntry into the index table.
     */
    @Override
    public void consume(final IndexEntry indexEntry) throws Exception {

        String rowid = indexEntry.rowid;
        UpdateHandler.RowData rowData = indexEntry.data.getRowData();
        boolean invalid = indexEntry.data.isInvalid();
        try {

            // Checked before the counter is raised: with an interval of 1000, commits happen when
            // the counter reads 0, 1000, 2000 and so on, that is, after each 1000 rows.
            commitMayBe();
            if (indexEntry.data.getStructureRecord() != null && indexEntry.data.getStructureRecord().getId() != null) {
                // The counter still advances, so rows with their own id count toward commit
                // timing.
                cdIdCounter.incrementAndGet();
                // In the case of inserting uh.setID is called to ensure the cd_id will be the specified one.
                // If no StructureRecord is passed it returns null so no need to call uh.setID with null.
                // It is assumed that if there is an id it belongs to the indexEntry.data.getStructureRecord().
                uh.setID(indexEntry.data.getStructureRecord().getId().intValue());
            } else {
                uh.setID(cdIdCounter.incrementAndGet());
            }
            uh.setROWID(rowid);
            uh.setRowData(rowData);
            // Validity column: 1 marks an invalid entry, 0 a valid one.
            uh.setValueForAdditionalColumn(1, invalid ? 1 : 0, 2);
            // The structure column gets molString only when no SMILES was produced; otherwise it
            // is set to null.
            if (rowData.smiles == null) {
                uh.setValueForAdditionalColumn(2, rowData.molString);
            } else {
                uh.setValueForAdditionalColumn(2, null);
            }
            int cdId = uh.execute(isCacheLoadNeeded());
            // A negative result carries the cd_id of the existing duplicate; for example, -42
            // leads to a lookup of the rid stored under cd_id 42.
            if (cdId < 0) {
                String firstRowid = getRowidForCdId(-1 * cdId);
                throw DuplicateStructureException.createDupStructExceptionRowid(firstRowid);
            }
            // The record gets its final cd_id and rowid before it goes to the cache.
            if (isCacheLoadNeeded()) {
                indexEntry.data.getStructureRecord().setId((long) cdId);
                indexEntry.data.getStructureRecord().setRowid(rowid);
                indexingCacheLoader.addStructureToCache(indexEntry.data.getStructureRecord());
            }
        } catch (Exception exception) {
            // Any failure, duplicates included, is reported; then an empty row marked invalid is
            // written under the ID and ROWID already set, keeping the row in the index.
            indexingErrorHandler.handleError(
                    rowid,
                    new InputData(rowData.molString),
                    exception);

            try {
                RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdc.getEmptyRowData();
                uh.setRowData(rowDataWithStructureRecord.getRowData());
                uh.setValueForAdditionalColumn(1, 1, 2); // invalid
                uh.execute(false);

            } catch (Exception exception2) {
                // A failure of the fallback write is only reported, so consume itself does not
                // throw.
                indexingErrorHandler.handleError(
                        rowid,
                        null,
                        exception2);
            }
        }
    }

    /**
     * Commits on the handler's connection whenever the counter is a multiple of commitInterval.
     */
    protected void commitMayBe() throws Exception {
        final int counter = cdIdCounter.get();

        if (logger.isLoggable(Level.FINEST)) logger.finest("commitInterval=" + commitInterval + ", counter=" + counter);
        if (commitInterval > 0 && counter % commitInterval == 0) {
            ch.getConnection().commit();
            if (logger.isLoggable(Level.FINEST)) logger.finer("Committed");
        }
    }

    /**
     * Looks up the rid of the given cd_id through the lazily prepared statement and returns the
     * first column of the first row.
     */
    private String getRowidForCdId(final int cdId) throws SQLException {
        PreparedStatement pstmt = getCdIdToRowidConverter();
        pstmt.setInt(1, cdId);
        ResultSet rs = pstmt.executeQuery();
        try {
            rs.next();
            return rs.getString(1);
        } finally {
            rs.close();
        }
    }

    /**
     * Prepared once per inserter on its own connection and closed in close.
     */
    private PreparedStatement getCdIdToRowidConverter() throws SQLException {
        if (_cdIdToRowidConverter == null) {
            final String sql = new StringBuilder()
                    .append("select rid from ").append(indexingInfo.getIndexTableQName())
                    .append(" where ")
                    .append("cd_id")
                    .append(" = ?").toString();
            _cdIdToRowidConverter = ch.getConnection().prepareStatement(sql);
        }
        return _cdIdToRowidConverter;
    }

    /**
     * Cache loading is active only when a loader was given to the constructor.
     */
    private boolean isCacheLoadNeeded() {
        return indexingCacheLoader != null;
    }

}
