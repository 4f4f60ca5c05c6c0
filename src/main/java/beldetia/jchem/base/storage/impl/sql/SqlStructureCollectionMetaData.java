/*
 * Adapts a SQL-backed property store (DatabaseProperties) to the structure-collection metadata
 * interface for one structure table. Most getters resolve the schema-qualified table name, ask the
 * delegate for a table or global property, and rewrap any SQLException as PersistenceException.
 * The qualified name is looked up once and cached in a field. Version checks map the code returned
 * by RegenerationChecker to errors. Fingerprint parameters are read as strings and parsed to ints,
 * while several getters pass the unqualified table name to the delegate instead of the qualified
 * one.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.TableType;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.BinaryDataUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class SqlStructureCollectionMetaData implements StructureCollectionMetaData {

    /**
     * Shared by both version checks for regeneration code 2.
     */
    private static final String NEWER_DATA_EXCEPTION_MESSAGE = "The structure table contains newer data than what this program version can handle. Please use a later version.";
    private DatabaseProperties delegate;
    private String tableName;
    private boolean indexTable;
    /**
     * Filled lazily by getQualifiedCollectionName and never reset afterwards; stays null until a
     * lookup succeeds.
     */
    private String cachedTableNameWithSchema;
    /**
     * Holds only the last computed list, because isOutDated always returns true and every call
     * recomputes it.
     */
    private String[] autoCalculatedChemicalTerms;
	/**
	 * Set only by the connection-based constructor; the DatabaseProperties constructor leaves it
	 * false.
	 */
	private boolean compressedStructureFieldSupported;

    /**
     * Requires a live connection, and reads the database options once so that the compression flag
     * needs no later query.
     */
    public SqlStructureCollectionMetaData(ConnectionHandler ch, boolean indexTable, String tableName) throws PersistenceException {
        super();
        try {
            // getConnection itself may throw SQLException, which is wrapped below; the
            // IllegalArgumentException is not wrapped.
            if (ch.getConnection() == null) {
                throw new IllegalArgumentException("ConnectionHandler must be connected");
            }
            this.indexTable = indexTable;
            this.delegate = new DatabaseProperties(ch, indexTable);
            DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(ch);
            // The flag is the inverse of doNotCompressStructureField, so an option set to false
            // means compression is supported.
            compressedStructureFieldSupported = !dbOptions.doNotCompressStructureField;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

        this.tableName = tableName;
    }
    
    /**
     * Reuses existing properties without touching the database; indexTable and the compression
     * flag keep their default false.
     */
    public SqlStructureCollectionMetaData(DatabaseProperties dbProps, String tableName) throws PersistenceException {
        super();
        this.delegate = dbProps;
        this.tableName = tableName;
    }

    @Override
    public void checkCollectionVersion(boolean inserting) throws PersistenceException {
        try {
            int regen = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
            if (regen==1) {
                if (inserting) {
                    // Thrown as SQLException inside the try so the catch below rewraps it as
                    // PersistenceException.
                    throw new SQLException("The structure table contains obsolete data. Please recalculate the table.");
                }
            } else if (regen==2) {
                throw new SQLException(NEWER_DATA_EXCEPTION_MESSAGE);
            }
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void checkVersion() throws PersistenceException {
        try {
            int regen = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
            if(regen==1)
                throw new PersistenceException("The structure table contains obsolete data. Please recalculate the table.");
            else if (regen==2) {
                throw new PersistenceException(NEWER_DATA_EXCEPTION_MESSAGE);
            }
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        // Builds a new wrapper on each call, sharing the same delegate.
        return new SqlStructureRepositoryMetaData(delegate);
    }

    @Override
    public String[] getChemTermColumns() throws PersistenceException {
        try {
            return delegate.getChemTermColumns(getQualifiedCollectionName());
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getChemTermForColumn(String columnName) throws PersistenceException {
        try {
            return delegate.getChemTermForColumn(getQualifiedCollectionName(), columnName);
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String[] getAutoCalculatedChemicalTerms() throws PersistenceException {
        if(isOutDated()) {
        	autoCalculatedChemicalTerms = _getAutoCalculatedChemicalTerms();
        }
        return autoCalculatedChemicalTerms;
    }

    /**
     * Costs one delegate query for the column list plus one per column, then sorts the terms so
     * the order no longer follows column order; for example terms "b","a" come back as "a","b".
     */
    private String[] _getAutoCalculatedChemicalTerms() throws PersistenceException {
        String[] ctColumns = getChemTermColumns();
        String[] terms = new String[ctColumns.length];
        for (int i = 0; i < ctColumns.length; i++) {
			terms[i] = getChemTermForColumn(ctColumns[i]);
		}
        Arrays.sort(terms);
        return terms;
    }

	private boolean isOutDated() {
		return true;
	}

    @Override
    public StructureCollectionType getCollectionType() throws PersistenceException {
        try {
            // The stored integer is a legacy code, converted to TableType and then mapped one to
            // one onto StructureCollectionType; TableType values without a case reach the default
            // and throw an unwrapped IllegalArgumentException.
            int type = delegate.getTableType(getQualifiedCollectionName());
            
            switch (TableType.fromLegacyCode(type)) {
            case ANY_STRUCTURES :
            	return StructureCollectionType.ANY_STRUCTURES;
            case MARKUSH_LIBRARIES :
            	return StructureCollectionType.MARKUSH_LIBRARIES;
            case MOLECULES :
            	return StructureCollectionType.MOLECULES;
            case QUERY_STRUCTURES :
            	return StructureCollectionType.QUERY_STRUCTURES;
            case REACTIONS :
            	return StructureCollectionType.REACTIONS;
            default :
            	throw new IllegalArgumentException("Unexpected table type:" + TableType.fromLegacyCode(type));
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
        try {
            return delegate.isTautomerDuplicateFilteringEnabled(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Position 0 is read as the bit count, 1 as the number of ones and 2 as the number of edges by
     * the getters below; stored strings "512","2","6" become 512, 2, 6. A non-numeric entry makes
     * parseInt throw NumberFormatException, which is not wrapped.
     */
    private int[] getFingerprintParams() throws PersistenceException {
        try {
            // Gets the string for the fingerprint parameters, and checks, if the fingerprint parameters have been properly set in the property table. If not,
            // it throws an exception.
            String[] fingerPrintParamsString = delegate.getFingerprintParams(getQualifiedCollectionName());
            if (fingerPrintParamsString[0]==null) {
                // The message names the unqualified table and the repository registry so the user
                // can find the missing row.
                throw new SQLException("The table \""+tableName+"\" doesn't exist or size of fingerprint is not properly set in property table " +
                                                       "\""+getRepositoryMetaData().getRepositoryRegistry()+"\".");
            }
            int[] fingerPrintParams = new int[fingerPrintParamsString.length];
            for (int i=0; i<fingerPrintParamsString.length; i++) {
                fingerPrintParams[i] = Integer.parseInt(fingerPrintParamsString[i]);
            }
            return fingerPrintParams;
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDuplicateFiltering() throws PersistenceException {
        try {
            return delegate.isDuplicateFilteringOption(getQualifiedCollectionName());
        } catch(SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfStructuralFPColumns() throws PersistenceException {
        // This local shadows the field and holds the qualified name.
        String tableName = getQualifiedCollectionName();
        try { 
            return delegate.getTableIntProperty(tableName, "fingerprint.numberOfStrucFPCols");
        } catch (NumberFormatException e) {
            throw new PersistenceException("The number of structural fingerprint columns is not properly set for table \""+tableName+"\" "+
                    "in property table.", e);
        } catch (IllegalArgumentException e) {
            return 0;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfChemicalHashedFPColumns() throws PersistenceException {
        try {
            String tableName = getQualifiedCollectionName();
            // A bit count of Integer.MIN_VALUE is treated as missing fingerprint information and
            // reported with the repair hint below.
            int numberOfBits = getNumberOfBits();
            if (numberOfBits==Integer.MIN_VALUE) {
            	throw new SQLException("No fingerprint information for "+tableName +"\n"+
                                                       " Run \"jcman -t\" or check the JChemProperties" +
                                                       " table for structure tables");
            }
            // Converts the bit count into the number of int columns that hold the hashed
            // fingerprint.
            return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getQualifiedCollectionName() throws PersistenceException {
    	// A failed lookup leaves the cache null, so the next call tries again.
    	if(cachedTableNameWithSchema == null) {
	        try {
				cachedTableNameWithSchema = delegate.getTableNameWithSchema(tableName);
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
    	}
       	return cachedTableNameWithSchema;
    }

    @Override
    public String getCacheValidityTimestamp() throws PersistenceException {
        try {
            // Global property, not scoped to this table, so every collection on the same delegate
            // sees the same value.
            return delegate.getProperty("cache.validity_timestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isAbsoluteStereo() throws PersistenceException {
        try {
            String value = delegate.getTableProperty(getQualifiedCollectionName(), "absoluteStereo");
            // A missing property counts as absolute stereo; otherwise only a case-insensitive
            // "true" does, so "TRUE" gives true and "no" gives false.
            return value == null || value.equalsIgnoreCase("true");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfBits() throws PersistenceException {
        // Each of these three getters re-queries and re-parses all fingerprint parameters; nothing
        // is cached.
        return getFingerprintParams()[0];
    }

    @Override
    public int getNumberOfOnes() throws PersistenceException {
        return getFingerprintParams()[1];
    }

    @Override
    public int getNumberOfEdges() throws PersistenceException {
        return getFingerprintParams()[2];
    }

    @Override
    public String getStandardizerConfig() throws PersistenceException {
        try {
            // Uses the unqualified table name, unlike the chem-term and fingerprint getters.
            return delegate.getTableProperty(tableName, "standardizerConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getStandardizerQueryConfig() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "standardizerQueryConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getStructuralKeys() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "fingerprint.structuralKeys");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getValidityTimestamp() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "validityTimestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
 
    @Override
    public void updateValidityTimestamp() throws PersistenceException {
    	try {
    		// Taken from the local JVM clock and written in Timestamp's JDBC escape format,
    		// overwriting any previous value.
    		String timeString = new Timestamp(System.currentTimeMillis()).toString();
			delegate.setTableProperty(tableName, "validityTimestamp", timeString);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
    }
    
    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        // Creates descriptor metadata on each call, keyed by the qualified name.
        return new SqlStructureCollectionMdMetaData(delegate, getQualifiedCollectionName(), descriptorName);
    }

	@Override
	public boolean isCompressedStructureFieldSupported() throws PersistenceException {
		// Fixed at construction, so no database call happens here.
		return compressedStructureFieldSupported;
	}

	@Override
	public boolean isIndexTable() {
		return this.indexTable;
	}

    @Override
    public String[] getMolecularDescriptorNames() throws PersistenceException {
        try {
            // Passes the unqualified table name, like the standardizer and cache-updater getters.
            return delegate.getMolecularDescriptorNames(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
    	try {
            return delegate.getCacheUpdaterType(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

}
