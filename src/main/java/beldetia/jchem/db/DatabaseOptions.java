package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database specific options
 *
 */
public class DatabaseOptions {
    /**
     * Do not compress structure data field before saving (Property.STRUCTURE_FIELD)
     * 
     */
    public boolean doNotCompressStructureField = true;

    //Number of rows to be saved to the database at once
    public int commitInterval = DatabaseConstants.DEFAULT_COMMIT_INTERVAL;

    /**
     * Re-exported from DatabaseConstants, so both classes share a single default of 50 rows per
     * commit.
     */
    public static final int DEFAULT_COMMIT_INTERVAL = DatabaseConstants.DEFAULT_COMMIT_INTERVAL;

    public static final int UNKNOWN = DatabaseConstants.UNKNOWN;
    public static final int ORACLE = DatabaseConstants.ORACLE;
    public static final int MSSQLSERVER = DatabaseConstants.MSSQL;
    public static final int MYSQL = DatabaseConstants.MYSQL;
    public static final int ACCESS = DatabaseConstants.ACCESS;
    public static final int INTERBASE = DatabaseConstants.INTERBASE;
    public static final int DB2 = DatabaseConstants.DB2;
    public static final int POSTGRESQL = DatabaseConstants.POSTGRESQL;
    public static final int HSQLDB = DatabaseConstants.HSQLDB;
    public static final int DERBY = DatabaseConstants.DERBY;
    public static final int COMPOSITE = DatabaseConstants.COMPOSITE;

    /**
     * @deprecated Use of {@link #getDBMSType(Connection)} instead;
     */
    @Deprecated
    public static final String[] DBMSNAMES = DatabaseConstants.DBMS_TYPE_NAMES;
    
    /**
     * Not referenced in this file.
     */
    public static final String DUMMY_TRIGGER = "built-in value";

    /**
     * Auto increment sequence type
     * false:	no sequence is available, a new ID is set within application
     * true:	the database generates the new ID and inserts it in the table
     * 			via an automatic database algorithm specified elsewhere
     */
    public boolean isAutoIncrementProperty = false;
    /*
     * Auto increment sequence type
     * false:	given by a database property or not necessary
     * true:	need to use triggers to produce the sequence
     */
    public boolean isAutoIncrementByTrigger = false;
    /**
     * Placed after the column type in DDL; null when a trigger or no auto increment is used, and
     * empty for PostgreSQL.
     */
    public String autoIncrementPropertyName = null;
    /*
     * Auto increment sequence creation is needed (and the trigger for duplicate records)
     */
    public String autoIncrementTriggerCreation = null;
    /*
     * Auto increment sequence cleanup is needed
     */
    public String autoIncrementTriggerCleanup = null;

    /**
     * Specifies whether the primary key needs to have a constraint or an index.
     */
    public boolean constraintNeededForPrimaryKey = false;
    /**
     * Bitwise and operator is needed
     */
    public boolean existsBitwiseAND = false;
    /**
     * The database supports the & operator
     */
    public boolean existsBitwiseANDOperator = false;
    /**
     * Name of BITAND function
     */
    public String nameOfBitwiseANDFunction = "BITAND";

    public String propertyTableName;

    
    /*
     * Create sequence values
     */
    public static final String INTERBASE_TRIGGER_CREATION =
            "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
    public static final String INTERBASE_TRIGGER_CLEANUP =
            "DELETE FROM RDB$GENERATORS\n"
                    + " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";

    /**
     * Placeholders {TABLE}, {COLUMN} and {START_VALUE} are filled in before use, and ";;"
     * separates statements. On insert an explicit ID above the sequence's current value moves the
     * sequence past it, so later generated IDs do not collide; an update that changes the ID
     * raises error -20000.
     */
    public static final String ORACLE_TRIGGER_CREATION =
            OracleColumnSettings.INSTANCE.createSequenceString("{TABLE}_SQ", "{START_VALUE}")
            + ";;\n"
            + "\n"
            + "CREATE TRIGGER {TABLE}_TR\n"
            + "   BEFORE INSERT OR UPDATE ON {TABLE}\n"
            + "   FOR EACH ROW\n"
            + "   DECLARE\n"
            + "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n"
            + "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n"
            + "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
            + "   BEGIN\n"
            + "       IF INSERTING THEN\n"
            + "           IF :NEW.{COLUMN} IS NULL THEN\n"
            + "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "               :NEW.{COLUMN} := ICOUNTER;\n"
            + "           ELSE\n"
            + "               BEGIN\n" //If NEW.{COLUMN} is not null, we have to select the currvalue, because we compare with this
            + "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n"
            + "               EXCEPTION\n"
            + "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n"
            + "               END;\n"
            + "               IF :NEW.{COLUMN} > ICURRENT THEN\n"
            + "                   LOOP\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n"
            + "                   END LOOP;\n"
            + "               END IF;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "       IF UPDATING THEN\n"
            + "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n"
            + "               RAISE CANNOT_CHANGE_VALUE;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "   EXCEPTION\n"
            + "       WHEN CANNOT_CHANGE_VALUE THEN\n"
            + "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n"
            + "   END;\n";

    /**
     * Drops the trigger before its sequence, in the reverse order of ORACLE_TRIGGER_CREATION.
     */
    public static final String ORACLE_TRIGGER_CLEANUP =
            "DROP TRIGGER {TABLE}_TR;;\n" + "DROP SEQUENCE {TABLE}_SQ\n";

	/*
	 * Must delete old triggers
	 */
    public static final String OLD_ORACLE_TRIGGER_CLEANUP =
            "DROP TRIGGER {TABLE}_TR_{COLUMN};;\n"
                    + "DROP SEQUENCE {TABLE}_SEQ_{COLUMN}\n";

    /**
     * Creates a default database options object.
     */
    public DatabaseOptions() {
    }

    /*
     * Only the default options are retrieved.
     */
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        // Sets only the per-DBMS defaults; stored options are read by getFromDatabase.
        setDefaultOptions(conh);
    }

    /**
     * Retrieves the Database options from the database
     *
     * @param conh  the connection handler of the database
     *
     * @return a DatabaseOptions instance with saved options
     */
    public static DatabaseOptions getFromDatabase(ConnectionHandler conh) throws SQLException {
        // Defaults come first because the stored values below replace only the compression flag
        // and the commit interval.
        DatabaseOptions dbOptions = new DatabaseOptions(conh); // without stored options, only with default options
        DatabaseProperties prop = new DatabaseProperties(conh, false); // no create

        dbOptions.doNotCompressStructureField = isStructureCompressionDisabled(prop);
        dbOptions.commitInterval = getCommitInterval(prop);

        return dbOptions;
    }

    /**
     * Fills auto-increment and bitwise-AND settings for the connected DBMS. For an unknown DBMS
     * the field initialisers stay in effect, and nameOfBitwiseANDFunction remains "BITAND".
     */
    private void setDefaultOptions(ConnectionHandler conh) throws SQLException {
        int dbmsType = getDBMSType(conh.getConnection());
        if (dbmsType == UNKNOWN) {
            return;
        }

        // No break after COMPOSITE is harmless because it is the last case.
        switch (dbmsType) {
            case ORACLE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case MSSQLSERVER:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case MYSQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "AUTO_INCREMENT";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case ACCESS:
                isAutoIncrementProperty = false;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case INTERBASE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case DB2:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case POSTGRESQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
				// Empty rather than null, so it is not confused with the "no property" setting.
				autoIncrementPropertyName = ""; //empty string is used for the automatic settings in creation
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case DERBY:
            case HSQLDB:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
                break;
            case COMPOSITE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
				constraintNeededForPrimaryKey = false;
        }

        // Either existsBitwiseANDOperator is set and the & operator is used, or a function name is
        // given for databases that only have a function.
        switch (dbmsType) {
            case ORACLE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
            case MSSQLSERVER:
            case MYSQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case ACCESS:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case INTERBASE:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case DERBY:
            case DB2:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case POSTGRESQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case HSQLDB:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
            case COMPOSITE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
        }
	}


    /**
     * Save these database settings in a database (saving is done via the db.properties table).
     *
     * @param conh  the connection handler of the database
     */
    public void save(ConnectionHandler conh) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, false); // no create
        prop.setProperty("option.structureCompressionDisabled", "" + doNotCompressStructureField);
        setCommitInterval(prop, commitInterval);

        // A new random identifier is written on every save.
        setPropertyTableIdentifier(prop);
	}

    /**
     * Operator setting, used for some database operations (not every large executions).
     *
     */
    public static int getCommitInterval(DatabaseProperties prop) throws SQLException {
        // The default is kept when a non-SQL error occurs while reading; SQL errors go to the
        // caller.
        int result = DEFAULT_COMMIT_INTERVAL;
        try {
            result = prop.getIntProperty("option.commitInterval");
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer.MIN_VALUE from getIntProperty means the key is missing, not that the stored
        // value is invalid.
        if (result == Integer.MIN_VALUE) { // value not found, but this is not an exception
            result = DEFAULT_COMMIT_INTERVAL;
        }

        return result;
    }

    /**
     * @param prop  db.properties table
     * @param commitInterval    commit interval, the updates and inserts to StructTable are executed at once
     * if it is reached or all if total amount is below this limit
     *
     * @throws java.sql.SQLException
     */
    public static void setCommitInterval(DatabaseProperties prop, int commitInterval) throws SQLException {
        // Validated before writing, so an invalid interval is never stored.
        ParallelStructTableUpdater.checkCommitInterval(commitInterval);
        prop.setProperty("option.commitInterval", Integer.toString(commitInterval));
    }

    /**
     * Randomly generated ID for Property table identifier (profile table and trigger names)
     *
     * @param prop  db.properties table
     *
     * @throws java.sql.SQLException
     */
    public static void setPropertyTableIdentifier(DatabaseProperties prop) throws SQLException {
        // The result is "PT_ID_" followed by the generated ID; it names the profile table and
        // triggers.
        prop.setProperty("propertytable.identifier", "PT_ID_" + CacheRegistrationUtil.generateRandomID());
    }

    /**
     * Whether compression of the chemical structure property should be disabled.
     * Saves compression cost, but compressed datafields take less space.
     */
    public static boolean isStructureCompressionDisabled(DatabaseProperties prop) {
        // Any read error, a missing key or any value other than "true" (case ignored) means
        // compression stays enabled.
        try {
            String ps = prop.getProperty("option.structureCompressionDisabled");
            if (ps != null && ps.equalsIgnoreCase("true")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     *
     * Get the type of DBMS from the connection
     *
     * @param conh
     * @return a compatible DatabaseOptions variable, otherwise DatabaseOptions.UNKNOWN
     */
    public static int getDBMSType(ConnectionHandler conh) {
        // Returns -1, not UNKNOWN (0), when there is no connection or it cannot be obtained, so
        // callers must tell the two apart.
        try {
            Connection con = conh.getConnection();
            if (con == null) {
                return -1;
            }

            return getDBMSType(con);
        } catch (SQLException ex) {
            return -1;
        }
    }

    /**
     *
     * Get the type of DBMS from the connection
     *
     * @param con
     * @return a compatible DatabaseOptions variable, otherwise DatabaseOptions.UNKNOWN
     *
     */
    public static int getDBMSType(Connection con) throws SQLException {
        return getDBMSType(con.getMetaData());
	}

	/**
	 * 
	 * Get the type of DBMS from the connection
     *
     * @param metadata
     * @return one of the constants
     * @throws java.sql.SQLException
     */
    public static int getDBMSType(DatabaseMetaData metadata) throws SQLException {
		// The product name is uppercased before matching, so vendor case does not matter.
		String vendor = metadata.getDatabaseProductName().toUpperCase();
        return DatabaseUtil.getDBMSType(vendor);
	}


	/**
	 * Returns whether foreign key constraint can be set on the property table or not.
     *
     * @param dbmsType
     * @return true if foreign key supported, false otherwise
     */
    public static boolean usesForeignKey(int dbmsType) {
        // Every other DBMS, including UNKNOWN and -1, gets no foreign key on the property table.
        return dbmsType == ORACLE || dbmsType == DB2 || dbmsType == MSSQLSERVER || dbmsType==POSTGRESQL || dbmsType == INTERBASE;
	}

    /**
     *
     * @param con must not be null
     * @return
     * @throws SQLException
     */
    public static boolean isSubselectSupported(Connection con) throws SQLException {
		// Reports only IN-subquery support, not subqueries in general.
		DatabaseMetaData metadata = con.getMetaData();
		return metadata.supportsSubqueriesInIns();
	}

    /**
     * Drivers that reject a fetch size are ignored, except PostgreSQL, where the failure is
     * rethrown unchecked.
     */
    public static void setFetchSize(Statement stmt, int fetchSize, int rdbms) {
        try {
            stmt.setFetchSize(fetchSize);
        } catch (Throwable e) {
            if (rdbms == DatabaseOptions.POSTGRESQL) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Gives the SQL expression for the current time; NOW() also covers MySQL, PostgreSQL, HSQLDB,
     * Access and unknown types.
     */
    public static String getTimestamp(int dbms) {
        switch (dbms) {
            case ORACLE:
                return "SYSDATE";
            case MSSQLSERVER:
                return "GETDATE()";
            case DERBY:
            case DB2:
            case INTERBASE:
            case COMPOSITE:
                return "CURRENT_TIMESTAMP";
        }
        return "NOW()";
    }


}
