/*
 * Builds a StructureRecordMaker in one of two ways: from a live SQL collection, whose metadata and
 * descriptor names, types and settings are read into an UpdateHandlerMetaData, or from metadata
 * the caller already holds. Both paths pass an empty additional-column list.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.AdditionalColumn;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class StructureRecordMakerCreator {

    public static StructureRecordMaker createStructureRecordMaker(boolean compressingAllowed, ConnectionHandler ch, String tableName,
            String indexedTable, String indexedColumn) throws SQLException, PersistenceException, StructureRecordMakerException {
        // The collection is opened only to read its metadata, and the finally block closes it even
        // if reading or construction throws.
        StructureCollection sc = new SqlStructureCollectionImpl(ch, tableName, indexedTable, indexedColumn);
        try {
            // Descriptor names are fetched twice: first with true for molecular descriptors, then
            // with false for non-molecular ones, as StructureCollection.getDescriptorNames
            // defines.
            UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(sc.getStructureCollectionMetaData(), true,
                    sc.getDescriptorNames(true), sc.getDescriptorNames(false), sc.getDescriptorTypes(), sc.getDescriptorSettings());
            List<AdditionalColumn> additionalColumn = Collections.emptyList();
            return new StructureRecordMaker(compressingAllowed, additionalColumn, tableName, updateHandlerMetaData);
        } finally {
            sc.close();
        }
    }

    /**
     * Skips opening a collection, for callers that have already loaded the metadata.
     */
    public static StructureRecordMaker createStructureRecordMaker(boolean compressingAllowed,
            UpdateHandlerMetaData updateHandlerMetaData, String tableName)
            throws SQLException,
            PersistenceException,
            StructureRecordMakerException {

        List<AdditionalColumn> additionalColumn = Collections.emptyList();
        return new StructureRecordMaker(compressingAllowed, additionalColumn, tableName, updateHandlerMetaData);
    }
}
