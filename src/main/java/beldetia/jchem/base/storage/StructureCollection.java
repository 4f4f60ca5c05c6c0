package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.file.ProgressWriter;

import java.util.List;
import java.util.Map;

/**
 * <p>The main entry point for a single structure collection (in contrast with {@link StructureRecordRetriever}, the
 * main entry point for reads and searches in multiple collections).</p>
 *
 */
public interface StructureCollection {

    /**
     * Returns the name of the collection.
     */
    public String getName();

    /**
     * Handles a modification record of the collection.
     *
     * @param structure the record to handle
     * @throws PersistenceException
     */
    public void handleRecord(StructureCollectionModification structure) throws PersistenceException;

    /**
     * Explicitly forces a "flush" of an open session.
     * @throws PersistenceException
     */
    public void flush() throws PersistenceException;

    /**
     * Closes the current streaming session/transaction, if applicable.
     * @throws PersistenceException
     */
    public void close() throws PersistenceException;

    /**
     * Fetches the configuration of the collection.
     * @throws PersistenceException
     */
    public StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException;

    /**
     * Returns the StructureRecord prototype to be used in storing records into the collection managed by this StructureCollection instance.
     * @throws PersistenceException
     */
    StructureRecord getEmptyStructureRecord() throws PersistenceException;

    /**
     * Recalculates the calculated values of the collection.
     * @throws PersistenceException
     */
    public boolean recalculateCollection(boolean currentSessionOnly, String whereCondition,
            Map<String, String> columnsAndExpressions, Boolean onlyPrecalculated,
            ProgressWriter progressWriter, int chunkSize) throws PersistenceException;

    /**
     * Returns the number of precalculated rows.
     * @throws PersistenceException
     */
    public int getPrecalculatedRowCount() throws PersistenceException;

    /**
     * Sets the PreCalculated field value of all molecule records to "F".
     * @throws PersistenceException
     */
    public void resetPreCalculatedValues() throws PersistenceException;

    /**
     * Sets the PreCalculated field for the specified record to {@code value}.
     * @param recordId
     * @param value if {@code true} the PreCalculated flag will be set to 'T', otherwise to 'F'.
     * @throws PersistenceException
     */
    void setPreCalculated(long recordId, boolean value) throws PersistenceException;

    /**
     * Retrieves all the names of molecular or non-molecular descriptors of a collection based on the type of the descriptor.
     *
     * @param isMolecularDescriptor if {@code true}, names of molecular descriptors are retrieved. Otherwise, names of non-molecular
     *                              descriptors are fetched.
     * @return the list of the descriptor names
     */
    List<String> getDescriptorNames(boolean isMolecularDescriptor) throws PersistenceException;

    /**
     * Retrieves the type information of all molecular non-molecular descriptors of a collection.
     *
     * @return the descriptor results types
     */
    Map<String, String> getDescriptorTypes() throws PersistenceException;

    /**
     * Retrieves the setting information of all molecular and non-molecular descriptors of a collection.
     *
     * @return the descriptor settings
     */
    Map<String, String> getDescriptorSettings() throws PersistenceException;

    /**
     * Controls whether modifications are written in batches.
     */
    public void setBatchAllowed(boolean batchAllowed);

}
