/*
 * Implements the structure repository contract over SQL tables reached through one
 * ConnectionHandler, where each collection is a database table named by the collection name.
 * Table-level work goes to TableInfo, TableUtil and DatabaseProperties. Collection handles are
 * SqlStructureCollectionImpl objects that share this repository's handler. Each method that calls
 * the database catches SQLException and rethrows it as PersistenceException with the cause kept,
 * so callers deal with one exception type.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureRepository;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Vector;

public class SqlStructureRepositoryImpl implements StructureRepository {
    /**
     * Only assigned in the constructor and handed to every collection object this repository
     * creates, so all of them work over the same connection source.
     */
    private ConnectionHandler ch;

    public SqlStructureRepositoryImpl(ConnectionHandler ch) {
        this.ch = ch;
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public StructureCollection createCollection(String collectionName, CollectionPhysicalConfiguration configuration,
                                                StructureCollectionMetaData metaData)
            throws LicenseException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropCollection(String collectionName) throws PersistenceException {
        try {
            // Dropping a collection means deleting the table of that name.
            TableInfo.deleteTable(ch, collectionName);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during dropping repository " + this, sqle);
        }
    }

    @Override
    public boolean isCollectionExist(String collectionName) throws PersistenceException {
        try {
            // Existence is checked by table name on the handler's current connection, so a
            // collection exists exactly when a table of that name does.
            return TableUtil.isTableExists(ch.getConnection(), collectionName);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during checking repository existance " + this, sqle);
        }
    }

    @Override
    public StructureCollection getCollection(String collectionName) throws PersistenceException {
        // No database access happens here, and the handle is built without checking that the table
        // exists.
        return new SqlStructureCollectionImpl(ch, collectionName);
    }

    @Override
    public String[] getAllCollectionNames() throws PersistenceException {
        try {
            // The raw Vector holds the table names as Strings and is copied one by one into an
            // array of the same size, so an empty Vector yields an empty array.
            Vector tables = new DatabaseProperties(ch, false).getStructureTableNames();
            String[] ret = new String[tables.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (String) tables.elementAt(i);
            }
            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollection createCollection(StructureTableOptions structureTableOptions) throws LicenseException, PersistenceException {
        try {
            // The table is created first, with a null third argument, and the returned handle is
            // bound to the name in the options, so it refers to the table just created.
            TableInfo.createTable(ch, structureTableOptions, null);
            return new SqlStructureCollectionImpl(ch, structureTableOptions.getName());
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during creating repository " + this, sqle);
        }
    }

}
