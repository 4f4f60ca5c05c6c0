/*
 * Turns one input structure into the column values of a table row, paired with the structure
 * record they were taken from. Each constructor creates a StructureRecordMaker from update
 * metadata, sets its four flags once, and keeps a blank structure record as a template. getRowData
 * clones that template, lets the maker fill the clone, and convertToRowData copies the record's
 * fields into a RowData. convertToRowData also reads the molecule, chemical term values and
 * generic tautomer from the maker, so getRowData runs it directly after insertRecord on the same
 * maker. The row for the empty structure is built once and cached.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerCreator;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.file.MolRecord;
import beldetia.util.ConnectionHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class RowDataCreator {
    /**
     * Blank record used as a template: getRowData clones it for every call and the maker fills the
     * clone, not this instance.
     */
    private final StructureRecord emptyStructureRecord;

    /**
     * Configured once in the constructor; every later getRowData call uses these same flags.
     */
    private final StructureRecordMaker structureRecordMaker;

    /** lazily initialized */
    private RowDataWithStructureRecord emptyRowDataWithStructureRecord;


    /**
     * Pairs a RowData with the record it was built from; both fields can be replaced through the
     * setters.
     */
    public static class RowDataWithStructureRecord {
        private UpdateHandler.RowData rowData;

        private StructureRecord structureRecord;

        public RowDataWithStructureRecord(final UpdateHandler.RowData rowData,
                final StructureRecord structureRecord) {
            this.rowData = rowData;
            setStructureRecord(structureRecord);
        }

        public UpdateHandler.RowData getRowData() {
            return rowData;
        }

        public void setRowData(UpdateHandler.RowData rowData) {
            this.rowData = rowData;
        }

        public StructureRecord getStructureRecord() {
            return structureRecord;
        }

        public void setStructureRecord(StructureRecord structureRecord) {
            this.structureRecord = structureRecord;
        }
    }



    /**
     * Reads the collection metadata, the blank record, the descriptor names (asked for with true
     * and with false), types and settings from a structure collection for the table, then creates
     * the maker from that metadata.
     */
    public RowDataCreator(final ConnectionHandler ch, final String tableName,
            boolean compressingAllowed, boolean inserting, final boolean emptyStructuresAllowed,
            final boolean ignoreCTErrors, final boolean chemTermCalcNeeded,
            final boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        StructureCollection sc = PersistenceObjectFactory.createStructureCollection(ch, tableName);
        StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
        emptyStructureRecord = sc.getEmptyStructureRecord();
        UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(scmd, inserting,
                sc.getDescriptorNames(true), sc.getDescriptorNames(false),
                sc.getDescriptorTypes(), sc.getDescriptorSettings());
        structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(
                compressingAllowed, updateHandlerMetaData, tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag(chiralFlag);
    }


    /**
     * Same steps as the constructor above, but the structure collection is also given
     * indexedTableName and indexedColumnName.
     */
    public RowDataCreator(final ConnectionHandler ch, final String tableName,
            boolean compressingAllowed, boolean inserting,
            final String indexedTableName, final String indexedColumnName,
            final boolean emptyStructuresAllowed, final boolean ignoreCTErrors,
            final boolean chemTermCalcNeeded, final boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        StructureCollection sc = PersistenceObjectFactory.createStructureCollection(ch, tableName,
                indexedTableName, indexedColumnName);
        StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
        emptyStructureRecord = sc.getEmptyStructureRecord();
        UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(scmd, inserting,
                sc.getDescriptorNames(true), sc.getDescriptorNames(false),
                sc.getDescriptorTypes(), sc.getDescriptorSettings());
        structureRecordMaker =
                StructureRecordMakerCreator.createStructureRecordMaker(
                        compressingAllowed, updateHandlerMetaData, tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag(chiralFlag);

    }

    /**
     * Opens no connection: the caller passes in the metadata and blank record that the other two
     * constructors read from a structure collection.
     */
    public RowDataCreator(
            final UpdateHandlerMetaData updateHandlerMetaData,
            final String tableName,
            final StructureRecord emptyStructureRecord,
            boolean compressingAllowed, boolean inserting,
            final boolean emptyStructuresAllowed, final boolean ignoreCTErrors,
            final boolean chemTermCalcNeeded, final boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        this.emptyStructureRecord = emptyStructureRecord;
        this.structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(
                compressingAllowed, updateHandlerMetaData , tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag(chiralFlag);
    }

    /**
     * Constructs a {@link UpdateHandler.RowData} and a {@link StructureRecord} from the
     * parameter molData using <code>structureRecordMaker</code>.
     */
    public RowDataWithStructureRecord getRowData(final InputData molData)
            throws StructureRecordMakerException {
        MolRecord mr = new MolRecord(molData, null);
        // Works on a clone so the template stays blank for the next call.
        StructureRecord sr = emptyStructureRecord.clone();
        structureRecordMaker.insertRecord(mr, sr);
        // An UnsupportedEncodingException from convertToRowData is wrapped, so callers handle only
        // StructureRecordMakerException.
        try {
            UpdateHandler.RowData rd = convertToRowData(sr, structureRecordMaker,
                    molData);
            return new RowDataWithStructureRecord(rd, sr);
        } catch (UnsupportedEncodingException e) {
            throw new StructureRecordMakerException(e);
        }
    }

    public RowDataWithStructureRecord getEmptyRowData()
            throws StructureRecordMakerException {
        // Built on the first call from the empty structure bytes; each later call returns this
        // same object, so changes made through its setters are seen by later callers.
        if (emptyRowDataWithStructureRecord == null) {
            emptyRowDataWithStructureRecord = getRowData(
                    new InputData(TableInfo.EMPTY_STRUCTURE_AS_BYTES));
        }
        return emptyRowDataWithStructureRecord;
    }

    public static UpdateHandler.RowData convertToRowData(
            final StructureRecord structureRecord,
            final StructureRecordMaker structureRecordMaker,
            final InputData molData)
            throws UnsupportedEncodingException {
        // A null record gives null row data instead of an exception.
        if (structureRecord == null) {
            return null;
        }
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        rd.molString = molData.getAsByteArray();
        // Missing or zero-length input bytes are replaced by the empty structure bytes, so
        // molString is never null or empty.
        if (rd.molString == null || rd.molString.length == 0) {
            rd.molString = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }
        rd.fingerprint = structureRecord.getFingerPrints();
        rd.hashCode = structureRecord.getHash();
        rd.molWeight = structureRecord.getMolWeight();
        rd.formula = structureRecord.getFormula();
        rd.sortableFormula = structureRecord.getSortableFormula();
        rd.smiles = structureRecord.getSmiles();
        // When the record has no SMILES, its SMARTS is stored in the same field.
        if (rd.smiles == null) {
            rd.smiles = structureRecord.getSmarts();
        }
        StructureFlagSet flags = structureRecord.getFlags();
        // With no flag set, both booleans are false and the flags string below is null.
        if (flags == null) {
            rd.noRingInfoInFP = false;
            rd.reactionMappingIncomplete = false;
        } else {
            rd.noRingInfoInFP = flags.isNoRingInfoInFp();
            rd.reactionMappingIncomplete = flags.isReactionMappingIncomplete();
        }
        rd.setMarkushData(structureRecord.getMarkushData());
        rd.molecule = structureRecordMaker.getMolecule();
        rd.chemTermColValues = structureRecordMaker.getChemTermColValues();
        rd.genericTautomer = structureRecordMaker.getGenericTautomer();
        rd.flags = flags == null ? null : flags.toString();
        rd.setTautomerHashCode(structureRecord.getTautomerHash());
        rd.setTautomerFragmentHashCode(structureRecord.getTautomerFragmentHash());
        rd.setScreenDescriptor(structureRecord.getScreenDescriptor());
        // The name is whatever the record holds in the maker's name field, turned into a String; a
        // null value stays null.
        Object value = structureRecord.getValue(structureRecordMaker.getMolNameField());
        rd.molName = value == null ? null : value.toString();
        // One slot per descriptor: a count of 3 gives an array of three filled from indices 0 to
        // 2, and a count of 0 gives an empty array.
        int descriptorCount = structureRecord.getMarkushDescriptorCount();
        rd.setDescriptorData(new byte[descriptorCount][]);
        for (int i = 0; i < descriptorCount; i++) {
            rd.getDescriptorData()[i] = structureRecord.getMarkushDescriptor(i);
        }
        return rd;
    }

    public StructureRecordMaker getStructureRecordMaker() {
        return structureRecordMaker;
    }
}
