/*
 * Adapts a DatabaseProperties object to the repository metadata contract. Each getter reads one
 * value from it and rethrows SQLException as PersistenceException. The registration-code getter
 * reads three properties and puts in defaults for values that are missing or unreadable.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.ObsoleteRegistrationCodes;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;

public class SqlStructureRepositoryMetaData implements StructureRepositoryMetaData {
    /**
     * All answers come from this object and nothing is cached in this class, so each call reads it
     * again.
     */
    private DatabaseProperties delegate;

    public SqlStructureRepositoryMetaData(DatabaseProperties delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getRepositoryRegistry() {
        // The registry is identified by the name of the property table.
        return delegate.getPropertyTableName();
    }

    @Override
    public String getRepositoryUUID() throws PersistenceException {
        try {
            // The UUID is stored as a plain property under a fixed key.
            return delegate.getProperty("propertytable.identifier");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isChemTermColumnDefined() throws PersistenceException {
        try {
            return delegate.isChemTermColumnDefined();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getCacheRegistrationResourceName() throws PersistenceException {
        try {
            return delegate.getCacheRegistrationTableName();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDatabaseReadOnly() throws PersistenceException {
        try {
            return delegate.isDatabaseReadonly();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Package-private and, unlike the public getters, passes SQLException through without wrapping
     * it.
     */
    int getDbmsType() throws SQLException {
        return delegate.getDbmsType();
    }

    @Override
    public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException {
        // The main code is required: any exception while reading it aborts the whole call with
        // PersistenceException.
        int registrationCode = 0;
        try {
            registrationCode = delegate.getIntProperty("registration.code");
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        // Integer.MIN_VALUE is mapped to 0, so a read returning Integer.MIN_VALUE gives code 0,
        // while a read returning 5 keeps 5.
        if (registrationCode == Integer.MIN_VALUE) {
            registrationCode = 0;
        }
        int clusterRegistrationCode = 0;
        // Unlike the main code, a failure here is swallowed and the code stays 0.
        try {
            clusterRegistrationCode = delegate.getIntProperty("registration.code.cluster");
        } catch (Exception e) {
            // 'registration.code.cluster' might not exist in registry
        }
        if (clusterRegistrationCode == Integer.MIN_VALUE) {
            clusterRegistrationCode = 0;
        }
        String cartridgeRegistrationCode = null;
        try {
            cartridgeRegistrationCode = delegate.getProperty("registration.code.cartridge");
        } catch (Exception e) {
            // 'registration.code.cartridge' might not exist in registry
        }
        // A missing or unreadable cartridge code becomes the string "0", so the result never holds
        // null for it.
        if (cartridgeRegistrationCode == null) {
            cartridgeRegistrationCode = "0";
        }
        return new ObsoleteRegistrationCodes(registrationCode, clusterRegistrationCode, cartridgeRegistrationCode);
    }

}
