/*
 * Reads the MD table properties stored for one table and descriptor name through
 * DatabaseProperties: either the whole property set or a single named property. Both names are
 * fixed at construction, and every method turns an SQLException into a PersistenceException.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;
import java.util.Properties;

public class SqlStructureCollectionMdMetaData implements StructureCollectionMdMetaData {
    private DatabaseProperties delegate;
    private String tableName;
    private String descriptorName;

    public SqlStructureCollectionMdMetaData(DatabaseProperties delegate, String tableName, String descriptorName) {
        this.delegate = delegate;
        this.tableName = tableName;
        this.descriptorName = descriptorName;
    }

    @Override
    public Properties getMdTableProperties() throws PersistenceException {
        try {
            return delegate.getMdProperties(tableName, descriptorName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDSettings() throws PersistenceException {
        try {
            // These getters differ only in the property key passed to getMDTableProperty; the
            // value is returned as DatabaseProperties gives it.
            return delegate.getMDTableProperty(tableName, descriptorName, "Settings");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDType() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Type");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDComment() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Comment");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean getMDUpdateOnInsert() throws PersistenceException {
        try {
            String prop = delegate.getMDTableProperty(tableName, descriptorName, "UpdateOnInsert");
            // Only a value equal to true, ignoring case, gives true; null or any other value gives
            // false.
            return "true".equalsIgnoreCase(prop);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
