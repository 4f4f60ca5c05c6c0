package beldetia.jchem.base.storage.update;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.StructureRecordRetrieverHelper;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.StructureCollectionDelete;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteImpl;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteMultipleImpl;
import beldetia.jchem.base.storage.impl.StructureCollectionInsert;
import beldetia.jchem.base.storage.impl.StructureCollectionInsertImpl;
import beldetia.jchem.base.storage.impl.StructureCollectionUpdate;
import beldetia.jchem.base.storage.impl.StructureCollectionUpdateImpl;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

/**
 *
 * This class helps to do operations on a {@link StructureCollection}. It
 * provides static methods for insert, update, delete and delete multiple
 * for StructureRecord.  
 *
 */
public class StructureCollectionHandler {

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private StructureCollectionHandler() {}

    /**
     * Insert a {@link StructureRecord} to a {@link StructureCollection}.
     *
     * <p>
     * Adds a database record to the database table associated with this
     * <tt>StructureCollection</tt>.
     * <p>The <tt>StructureRecord</tt> should contain at least a chemical
     * structure (because all other fields of the corresponding database
     * record can be NULL).
     *
     * <p>
     * If a database record with the same structure and value of all the
     * required fields as the given <tt>StructureRecord</tt> has already
     * been existed, then the database insert operation results in an
     * exception thrown.
     * </p>
     *
     * @param structureCollection
     *                  the StructureCollection to insert the given data.
     * @param structureRecord
     *                  the structure record to insert.
     * @param isLoggingEnabled
     *                  logging the table data.
     * @throws PersistenceException
     *                  if an error occurred while handling the record.
     */
    public static void insertRecord(StructureCollection structureCollection, StructureRecord structureRecord, boolean isLoggingEnabled)
            throws PersistenceException {
        // Delegates with returnId false, so the inserted record's id is not requested back.
        insertRecord(structureCollection, structureRecord, isLoggingEnabled, false);
    }

    /**
     * @see #insertRecord(StructureCollection, StructureRecord, boolean)
     * @param structureCollection
     *                  the StructureCollection to insert the given data.
     * @param structureRecord
     *                  the structure record to insert.
     * @param isLoggingEnabled
     *                  logging the table data.
     * @param returnId
     *                  get the id of the inserted record.
     * @throws PersistenceException
     *                  if an error occurred while handling the record.
     */
    public static void insertRecord(StructureCollection structureCollection, StructureRecord structureRecord, boolean isLoggingEnabled,
            boolean returnId) throws PersistenceException {
        // A fresh modification object is built per call, so no state is shared between concurrent
        // or repeated inserts.
        StructureCollectionInsert structureCollectionInsert = new StructureCollectionInsertImpl();
        // The returnId flag travels with the record into the modification; whether the id is
        // written back is decided by the collection when it handles it.
        structureCollectionInsert.setStructureRecord(structureRecord, returnId);
        structureCollectionInsert.setLoggingEnabled(isLoggingEnabled);
        // The collection does the actual database work; any PersistenceException from it reaches
        // the caller unchanged.
        structureCollection.handleRecord(structureCollectionInsert);
    }

    /**
     * Update a {@link StructureRecord} to a {@link StructureCollection}.
     *
     * <p>
     *  The <code>structureRecord</code> primary key is needed for the StructureRecord identification.
     *  The set values will be updated in the database.
     * </p>
     * @param structureCollection
     *                  the StructureCollection to update the given data.
     * @param structureRecord
     *                  the structure record to update
     * @param isLoggingEnabled
     *                  logging the table data.
     * @throws PersistenceException
     *                  if an error occurred while handling the record.
     * @throws IllegalStateException the given StructureRecord is not connected to this StructureCollection.
     */
    public static void updateRecord(StructureCollection structureCollection, StructureRecord structureRecord, boolean isLoggingEnabled)
            throws PersistenceException {
        // The record must carry its primary key; only fields not marked unchanged are expected to
        // be written.
        StructureCollectionUpdate structureCollectionUpdate = new StructureCollectionUpdateImpl();
        structureCollectionUpdate.setStructureRecord(structureRecord);
        structureCollectionUpdate.setLoggingEnabled(isLoggingEnabled);
        // Dispatching through handleRecord lets the collection choose the update path by the
        // modification's type.
        structureCollection.handleRecord(structureCollectionUpdate);
    }

    /**
     * Delete a {@link StructureRecord} from the {@link StructureCollection}.
     *
     * <p>Removes a particular database record, specified by its ID, from the
     * database table associated with this <tt>StructureCollection</tt>.
     * </p>
     *
     * @param structureCollection
     *                  the StructureCollection to delete the record from.
     * @param id
     *                  the ID of the database record to delete.
     * @param isLoggingEnabled
     *                  logging the table data.
     * @throws PersistenceException
     *                  if an error occurred while handling the record.
     */
    public static void deleteRecord(StructureCollection structureCollection, long id, boolean isLoggingEnabled)
            throws PersistenceException {
        // Deletes by primitive id, so there is no null id case here, unlike StructureRecord.getId
        // which returns a Long.
        StructureCollectionDelete structureCollectionDelete = new StructureCollectionDeleteImpl();
        structureCollectionDelete.setId(id);
        structureCollectionDelete.setLoggingEnabled(isLoggingEnabled);
        structureCollection.handleRecord(structureCollectionDelete);
    }

    /**
     * Delete multiple {@link StructureRecord} from a {@link StructureCollection}.
     *
     * <p>
     * Removes multiple database records, specified by an SQL condition
     * to indicate the records that should be removed from the database
     * table associated with this <tt>StructureCollection</tt>.
     * </p>
     *
     * @param structureCollection
     *                  the StructureCollection to delete the record from.
     * @param condition
     *                  the SQL condition for identifying the records to be deleted.
     * @param isLoggingEnabled
     *                  logging the table data.
     * @throws PersistenceException
     *                  if an error occurred while handling the record.
     * @throws IllegalArgumentException the given condition is null.
     */
    public static void deleteMultipleRecords(StructureCollection structureCollection, String condition, boolean isLoggingEnabled)
            throws PersistenceException {
        // The condition is passed as SQL text; the null check described in the Javadoc happens in
        // setCondition or later, not in this method.
        StructureCollectionDeleteMultiple structureCollectionDeleteMultiple = new StructureCollectionDeleteMultipleImpl();
        structureCollectionDeleteMultiple.setCondition(condition);
        structureCollectionDeleteMultiple.setLoggingEnabled(isLoggingEnabled);
        structureCollection.handleRecord(structureCollectionDeleteMultiple);
    }

    /**
     * Modifies records in a StructureCollection with a StructureCollectionModification array.
     * @param structureCollection StructureCollection to modify.
     * @param structurCollectionModifications List of StructureCollectionModifications.
     * @throws PersistenceException if error occurred in a modification.
     */
    public static void handleRecords(StructureCollection structureCollection,
            StructureCollectionModification[] structurCollectionModifications) throws PersistenceException {
        // Modifications run one by one in array order; if one throws, the earlier ones have
        // already been handled and the later ones are skipped. A null array throws
        // NullPointerException, and an empty array does nothing.
        for (StructureCollectionModification structureCollectionModification : structurCollectionModifications) {
            structureCollection.handleRecord(structureCollectionModification);
        }
    }

    /**
     * Returns a CloseableExIterator over all the records of a StructureRecordRetriever.
     * @param structureRecordRetriever StructureRecordRetriever to retrieve the StructureRecords from.
     * @param extraStructureDescriptors list of names of descriptors to include in the records. Null if no additional descriptor is
     *             requested.
     * @return CloseableExIterator of all the records.
     * @throws PersistenceException if creation of the iterator caused an error.
     * @throws IllegalArgumentException if a record is not connected with a StructureCollection
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever structureRecordRetriever, List<String> extraStructureDescriptors) throws PersistenceException {
        // Passes null where getAllRecords with an acceptor passes its IdAcceptor, so no records
        // are filtered out; the final true matches the other overload.
        return StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(structureRecordRetriever, null, extraStructureDescriptors, true);
    }

    /**
     * Returns a CloseableExIterator over all the records of a StructureRecordRetriever.
     * @param structureRecordRetriever StructureRecordRetriever to retrieve the StructureRecords from.
     * @param extraStructureDescriptors list of names of descriptors to include in the records. Null if no additional descriptor is
     *             requested.
     * @param acceptor IdAcceptor to filter the invalid records. 
     * @return CloseableExIterator of all the records.
     * @throws PersistenceException if creation of the iterator caused an error.
     * @throws IllegalArgumentException if a record is not connected with a StructureCollection
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever structureRecordRetriever, List<String> extraStructureDescriptors, IdAcceptor acceptor) throws PersistenceException {
        // Unlike the overload without an acceptor, this calls the retriever directly instead of
        // going through StructureRecordRetrieverHelper.
        return structureRecordRetriever.getRecordIterator(null, extraStructureDescriptors, acceptor, true);
    }
}
