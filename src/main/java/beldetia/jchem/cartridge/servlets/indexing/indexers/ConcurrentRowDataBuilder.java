/*
 * Manages independent row-data sessions, each known by an int handle returned from
 * createRowDataCreator. A session keeps a RowDataCreator, its IndexingInfo, an error handler and
 * an IndexDataInserter in four maps under the same id. getIndexEntryData and loadIndexEntryData
 * look these up by id. deleteRowDataCreator drops all four entries, closes the inserter and
 * returns the error handler so the errors it gathered can still be read.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrentRowDataBuilder {

    private Map<Integer, RowDataCreator> rowDataCreatorMap = new HashMap<>();
    private Map<Integer, IndexingInfo> indexingInfoMap = new HashMap<>();
    private Map<Integer, IndexDataInserter> indexDataInserterMap = new HashMap<>();
    private Map<Integer, IndexingErrorHandler> indexingErrorHandlerMap = new HashMap<>();
    private AtomicInteger nextId = new AtomicInteger();

    public ConcurrentRowDataBuilder() {
    }

    public int createRowDataCreator(
            IndexingInfo ii,
            UpdateHandlerMetaData updateHandlerMetaData,
            StructureRecord emptyStructureRecord,
            boolean compressingAllowed,
            boolean inserting,
            boolean emptyStructuresAllowed,
            boolean ignoreCTErrors,
            boolean chemTermCalcNeeded,
            boolean chiralFlag)
            throws Exception {
        // Ids start at 0 and rise by one per session; a deleted id is not handed out again.
        int id = nextId.getAndIncrement();

        RowDataCreator rdc = new RowDataCreator(
                updateHandlerMetaData,
                ii.getIndexTableQName(),
                emptyStructureRecord,
                compressingAllowed,
                inserting,
                emptyStructuresAllowed,
                ignoreCTErrors,
                chemTermCalcNeeded,
                chiralFlag);
        rowDataCreatorMap.put(id, rdc);
        indexingInfoMap.put(id, ii);

        IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(ii);
        indexingErrorHandlerMap.put(id, indexingErrorHandler);

        // A null cd_id counter makes the inserter start its own from 0, and a null cache loader
        // turns cache loading off in it.
        IndexDataInserter indexDataInserter = new IndexDataInserter(ii, null, indexingErrorHandler, null);
        indexDataInserterMap.put(id, indexDataInserter);

        return id;
    }

    public IndexEntryData getIndexEntryData(
            int id,
            InputData structure)
            throws UpdateHandlerException, StructureRecordMakerException {
        // An id that was never created or was already deleted gives null from every map.
        RowDataCreator rdc = rowDataCreatorMap.get(id);
        IndexingInfo ii = indexingInfoMap.get(id);

        // The third argument is true only when neither the nfp nor the nf error-handling option is
        // set on the index; for example, with nf set it is true && false, that is, false.
        return IndexingErrorHandlerImpl.createIndexEntryData(
                structure,
                rdc,
                !IndexingErrorHandlingOptions.is(ii, "nfp")
                && !IndexingErrorHandlingOptions.is(ii, "nf")
        );

    }

    public StructureRecord loadIndexEntryData(
            int id,
            long cdId,
            String rowid,
            InputData structure) 
            throws Exception {
        RowDataCreator rdc = rowDataCreatorMap.get(id);
        IndexingInfo ii = indexingInfoMap.get(id);

        IndexEntryData ied = IndexingErrorHandlerImpl.createIndexEntryData(
                structure,
                rdc,
                !IndexingErrorHandlingOptions.is(ii, "nfp")
                && !IndexingErrorHandlingOptions.is(ii, "nf")
        );
        // The structure record is stamped with cdId and rowid before it is consumed, so the
        // inserter uses this cd_id instead of drawing one from its counter.
        ied.getStructureRecord().setId(cdId);
        ied.getStructureRecord().setRowid(rowid);
        IndexDataInserter indexDataInserter = indexDataInserterMap.get(id);
        // Inserts the row at once; a failure inside consume is reported there and an empty invalid
        // row is written in its place.
        indexDataInserter.consume(new IndexEntry(rowid, ied));
        
        // Errors recorded in the entry data itself are reported after the insert attempt.
        indexingErrorHandlerMap.get(id).handleIndexEntryDataErrors(rowid, ied);
        
        return ied.getStructureRecord();
    }

    public IndexingErrorHandler deleteRowDataCreator(
            int id)
            throws Exception {
        rowDataCreatorMap.remove(id);
        indexingInfoMap.remove(id);
        IndexDataInserter indexDataInserter = indexDataInserterMap.remove(id);
        // Closing the inserter commits its connection and returns it to the connection manager.
        indexDataInserter.close();
        return indexingErrorHandlerMap.remove(id);
    }
}
