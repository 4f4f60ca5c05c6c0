package beldetia.jchem.base.storage;

import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.base.storage.impl.AdditionalColumnImpl;
import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.base.storage.impl.sql.SqlCollectionPhysicalConfiguration;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRepositoryImpl;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRepositoryMetaData;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>The main entry point for creating various JChem-related persistence-layer objects. In general,
 * client code should use this factory to create modeled concepts, rather than using persistence-specific factories
 * or constructors directly.</p>
 *
 * <p><b>Note:</b> The factory returns SQL-based objects.</p>
 */
public abstract class PersistenceObjectFactory {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Factory methods for performing basic DB and repository modeling operations
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an empty additional column as a pojo that bundles a CollectionFieldType and field value.
     *
     * @return an AdditionalColumn
     */
    public static AdditionalColumn createAdditionalColumn() {
        // Both the field type and the value start unset.
        return new AdditionalColumnImpl();
    }

    /**
     * Creates an empty CollectionFieldType as a pojo that bundles a type specification and an associated field name.
     *
     * @return a CollectionFieldType
     */
    public static CollectionFieldType createCollectionFieldType() {
        // Always an SQL-backed field type.
        return new SqlCollectionFieldType();
    }

    /**
     * Creates a StructureCollection from an already existing structure collection.
     *
     * @param ch A ConnectionHandler object for performing the necessary DB operations
     * @param collectionName Name of collection in the DBMS
     * @param indexedTable Name of index table
     * @param indexedColumn Name of table column to be indexed
     * @param tempCollectionName Name of temporary collection in the DBMS
     * @param regenerateMode the regenerate mode flag
     * @throws PersistenceException
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String collectionName, String indexedTable,
        String indexedColumn, String tempCollectionName, boolean regenerateMode) throws PersistenceException {

        // The temporary collection name and the regenerate flag are passed through as given.
        return new SqlStructureCollectionImpl(ch, collectionName, indexedTable, indexedColumn, tempCollectionName, regenerateMode);
    }

    /**
     * Creates a StructureCollection from an already existing structure collection.
     *
     * @param ch A ConnectionHandler object for performing the necessary DB operations
     * @param collectionName Name of collection in the DBMS
     * @param indexedTable Name of index table
     * @param indexedColumn Name of table column to be indexed
     * @throws PersistenceException
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String collectionName, String indexedTable,
            String indexedColumn) throws PersistenceException {

        return new SqlStructureCollectionImpl(ch, collectionName, indexedTable, indexedColumn);
    }

    /**
     * Creates a StructureCollection from an already existing structure collection.
     *
     * @param ch A ConnectionHandler object for performing the necessary DB operations
     * @param collectionName Name of collection in the DBMS
     * @throws PersistenceException
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String collectionName) throws PersistenceException {

        // Only the collection name is given; no index table or column is specified.
        return new SqlStructureCollectionImpl(ch, collectionName);
    }

    /**
     * Creates a StructureRepository object.
     * @param ch A ConnectionHandler object for performing the necessary operations
     * @return A newly created StructureRepository object
     */
    public static StructureRepository createStructureRepository(ConnectionHandler ch) {

        // Construction does not throw a PersistenceException, unlike the collection factories.
        return new SqlStructureRepositoryImpl(ch);
    }

    /**
     * Returns the physical configuration object for the given collection.
     *
     * @param connection A database Connection
     * @param collectionName the name of the collection
     * @return The collection configuration information object
     */
    public static CollectionPhysicalConfiguration createCollectionPhysicalConfiguration(
            Connection connection, String collectionName) {

        // Uses a raw Connection rather than a ConnectionHandler.
        return new SqlCollectionPhysicalConfiguration(connection, collectionName);
    }

    /**
     * Returns the meta-data object for the given collection.
     *
     * @param ch A ConnectionHandler object for performing the necessary DB operations
     * @param indexTable whether the collection is an index table
     * @param collectionName Name of table whose configuration is retrieved
     * @return The structure collection meta-data object
     * @throws PersistenceException
     */
    public static StructureCollectionMetaData createStructureCollectionMetaData(
        ConnectionHandler ch, boolean indexTable, String collectionName) throws PersistenceException {

        // The flag tells the metadata whether the collection is an index table.
        return new SqlStructureCollectionMetaData(ch, indexTable, collectionName);
    }

    /**
     * Returns the meta-data object for the given collection.
     *
     * @param dbProps the database properties
     * @param collectionName Name of table whose configuration is retrieved
     * @return The structure collection meta-data object
     * @throws PersistenceException
     */
    public static StructureCollectionMetaData createStructureCollectionMetaData(
            DatabaseProperties dbProps, String collectionName) throws PersistenceException {

        return new SqlStructureCollectionMetaData(dbProps, collectionName);
    }

    /**
     * Returns the md data object for the given collection.
     *
     * @param ch A ConnectionHandler object for performing the necessary DB operations
     * @param collectionName Name of table whose configuration is retrieved
     * @return The md attribute meta-data object
     * @throws PersistenceException
     */
    public static StructureCollectionMdData createStructureCollectionMdData(ConnectionHandler ch, String collectionName)
            throws PersistenceException {

        try {
            // The third argument is true only when the DBMS type code equals 1. The last flag is
            // always false.
            return new SqlStructureCollectionMdData(ch.getConnection(), collectionName, DatabaseOptions.getDBMSType(ch) == DatabaseOptions.ORACLE, false);
        } catch (SQLException e) {
            // SQL failures are wrapped so that callers only deal with PersistenceException.
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the configuration object for the given database connection.
     *
     * @param connectionHandler
     * @return the repository-level configuration object
     * @throws PersistenceException if operation could not be successfully completed
     */
    public static StructureRepositoryMetaData createRepositoryMetaData(ConnectionHandler connectionHandler) throws PersistenceException {

        try {
            // The false flag is passed unchanged to the DatabaseProperties constructor.
            return new SqlStructureRepositoryMetaData(new DatabaseProperties(connectionHandler, false));
        } catch (SQLException e) {
            // Any SQLException is rethrown as a PersistenceException.
            throw new PersistenceException(e);
        }
    }

}
