package beldetia.jchem.base.persist.impl.sql;

import java.sql.Types;

/**
 * Single-instance enum holding Oracle-specific DDL fragments.
 */
public enum OracleColumnSettings {

    INSTANCE;

    /**
     * Returns column type extension string for a particular column name and type.
     * @param colType
     * @param colName
     * @return column extension string for a particular column type or an empty string
     */
    public String getColumnStorageExtension(int colType, String colName) {
        boolean isLOB = colType == Types.CLOB || colType == Types.BLOB;
        // Only CLOB and BLOB columns get SecureFile storage with caching; every other type gets an
        // empty string, so the result can always be appended.
        return isLOB ? " LOB (" + colName + ") STORE AS SECUREFILE (CACHE)" : "";
    }

    /**
     * Create SQL for sequence generated keys. Default start with value is set to "1".
     * @param sequenceName
     * @return
     */
    public String createSequenceString(String sequenceName) {
        return createSequenceString(sequenceName, "1");
    }

    /**
     * Create SQL for sequence generated keys.
     *
     *  example: "CREATE SEQUENCE CT_CHANGELOG_SEQ INCREMENT BY 1 START WITH <startWith>"
     */
    public String createSequenceString(String sequenceName, String startWith) {
        // Names and the start value are concatenated unquoted into SQL, so they must already be
        // valid identifiers and numbers.
        return "CREATE SEQUENCE " + sequenceName + " INCREMENT BY 1 START WITH " + startWith;
    }

}
