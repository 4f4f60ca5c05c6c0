/*
 * Produces index entries whose row data comes from an ExtFpRowDataGenerator, one entry for each
 * rowid and structure. A null or SQL-null structure gets the inherited creator's empty row data,
 * cut down to its fingerprint alone. Any other structure is converted from its string form by the
 * generator.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;

import java.text.ParseException;

/**
 * It places the extended Fp into the ext_fp column.
 *
 *
 */
public class ExtFpColumnIndexer extends SimpleIndexDataProducer {

    private ExtFpRowDataGenerator rowDataGenerator;

    public ExtFpColumnIndexer(
            final IndexingInfo ii,
            final IndexDataConsumer indexDataConsumer,
            final IndexingErrorHandler indexingErrorHandler)
            throws Exception {
        super(ii, indexDataConsumer, indexingErrorHandler);
        rowDataGenerator = new ExtFpRowDataGenerator();
    }

    @Override
    protected IndexEntry createIndexEntry(
            final String rowid,
            final InputData structure)
            throws Exception {

        RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = createRowData(structure);

        // Wraps the row data and structure record produced for this structure under the given
        // rowid.
        return new IndexEntry(
                rowid, new IndexEntryDataImpl(
                        rowDataWithStructureRecord.getRowData(),
                        false,
                        null,
                        rowDataWithStructureRecord.getStructureRecord()));
    }

    private RowDataCreator.RowDataWithStructureRecord createRowData(
            final InputData structure)
            throws MolFormatException, ParseException, StructureRecordMakerException, PersistenceException {
        RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord;
        // A Java null and an InputData that reports isNull both take the empty path.
        if (structure == null || structure.isNull()) {
            rowDataWithStructureRecord = rdc.getEmptyRowData();

            // we do not want the intermediate fingerprints will be serialized
            UpdateHandler.RowData rd = new UpdateHandler.RowData();
            StructureRecord sr = new StructureRecordImpl();
            sr.setFingerPrints(rowDataWithStructureRecord.getStructureRecord().getFingerPrints());
            rd.fingerprint = rowDataWithStructureRecord.getRowData().fingerprint;
            rowDataWithStructureRecord.setRowData(rd);
            rowDataWithStructureRecord.setStructureRecord(sr);
        } else {
            // The generator works on the string form; parse and format exceptions propagate out of
            // createIndexEntry to the caller.
            rowDataWithStructureRecord = rowDataGenerator.getRowDataWithStructureRecord(structure.getAsString());
        }
        return rowDataWithStructureRecord;
    }
}
