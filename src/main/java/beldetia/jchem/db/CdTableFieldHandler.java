package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.Types;

/**
 * General purpose class for handling the fields of the '<tt>cd</tt>' tables which
 * must be handled exactly with the same parameters all over JChem. It accepts a
 * <tt>CdTableField</tt> instance describing the field and provides methods for
 * getting element lines for creating and altering tables and for creating indexes.
 */

public class CdTableFieldHandler {

    private CdTableField cdTableField;

    public CdTableFieldHandler(CdTableField cdTableField) {

        this.cdTableField = cdTableField;

    }

    /**
     * Constructs the size qualifier string based on the field SQL type.
     * For varchar fields the field size is used, raised to at least 4000
     * or limited to at most 255 on certain DBMS types. For BLOB fields
     * a size of 1M is given on a certain DBMS type.
     */
    private String getSizeString(int sqlType, int dbmsType) {

        // BLOB fields only get a size on DBMS type 6; elsewhere they have no size qualifier.
        if (sqlType == Types.BLOB && dbmsType == DatabaseOptions.DB2) {
            return "(1M)";
        }

        if (sqlType == Types.VARCHAR) {
            int size = cdTableField.getSize();
            // Type 1 raises VARCHAR sizes to at least 4000, so the 1000 configured for the VARCHAR
            // fields becomes 4000.
            if (dbmsType == DatabaseOptions.ORACLE && size < 4000) {
                size = 4000;
            }
            // Type 4 caps VARCHAR at 255, so a configured 1000 becomes 255.
            if (dbmsType == DatabaseOptions.ACCESS && size > 255) {
                size = 255;
            }
            return "(" + String.valueOf(size) + ")";
        }

        // Types other than VARCHAR and BLOB get no size qualifier.
        return "";

    }

    /**
     * Generates a single element line for a CREATE TABLE command based on the properties
     * of the field represented by a <tt>CdTableField</tt> enum instance. The SQL type
     * is always mapped to a local type using the the provided <tt>TypeConverter</tt>.
     *
     * @param tc the <tt>TypeConverter</tt> to be used in the type translation.
     * @param dbmsType any of the DBMS_TYPE_* constants of <tt>DatabaseOptions</tt>
     * @return the single element generated from the current field
     */
    public String getCreateTableScript(TypeConverter tc, int dbmsType) {

        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);
        // Example: a non-nullable INTEGER field gives "cd_taut_hash <local int type> NOT NULL".
        return cdTableField.getFieldName() + " " + localType +
                getSizeString(sqlType, dbmsType) + (cdTableField.isNullable()? "" : " NOT NULL");

    }

    /**
     * Generates a line for a CREATE INDEX command based on the properties
     * of the field represented by a <tt>CdTableField</tt> enum instance.
     * The index name prefix depends on the DBMS type.
     *
     * @param tableName the name of the table which the field belongs to
     * @param dbmsType any of the DBMS_TYPE_* constants of <tt>DatabaseOptions</tt>
     * @return the command generated from the current field, or null if the field has no index postfix
     */
    public String getCreateIndexScript(String tableName, int dbmsType) {

        String indexNamePostFix = cdTableField.getIndexPostFix();
        if (indexNamePostFix == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX " + TableInfo.getIndexNamePrefix(dbmsType, tableName) + "_" + indexNamePostFix + " ON " +
                tableName + " (" + cdTableField.getFieldName() + ")");
        return sb.toString();

    }

    /**
     * Generates a single position line for an ALTER TABLE command based on the properties
     * of the field represented by a <tt>CdTableField</tt> enum instance. The SQL type
     * is always mapped to a local type using the the provided <tt>TypeConverter</tt>.
     * Nullable fields get an explicit NULL qualifier except on certain DBMS types.
     * Not nullable integer fields get DEFAULT 0 except on a certain DBMS type.
     *
     * @param tc the <tt>TypeConverter</tt> to be used in the type translation.
     * @param dbmsType any of the DBMS_TYPE_* constants of <tt>DatabaseOptions</tt>
     * @return the single element generated from the current field
     */
    public String getAlterTableScript(TypeConverter tc, int dbmsType) {

        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);
        StringBuilder sb = new StringBuilder(cdTableField.getFieldName() + " " + localType);

        sb.append(getSizeString(sqlType, dbmsType));
        if (cdTableField.isNullable()) {
            // DBMS types 5, 6 and 9 get no explicit NULL qualifier.
            if (dbmsType != DatabaseOptions.DB2 && dbmsType != DatabaseOptions.INTERBASE && dbmsType != DatabaseOptions.DERBY) {
                sb.append(" NULL");
            }
        } else {
            // The DEFAULT 0 lets a NOT NULL integer column be added to a table that already has
            // rows; type 4 gets no default.
            if (sqlType == Types.INTEGER && dbmsType != DatabaseOptions.ACCESS) {
                sb.append(" DEFAULT 0 ");
            }
            sb.append(" NOT NULL");
        }
        return sb.toString();

    }

    /**
     * Returns a final element line for an ALTER TABLE command based on the properties
     * of the field represented by a <tt>CdTableField</tt> enum instance. Currently
     * no such element is applicable.
     *
     * @param dbmsType any of the DBMS_TYPE_* constants of <tt>DatabaseOptions</tt>
     * @return always null
     */
    public String getAlterTableScriptFinalization(int dbmsType) {

        return null;

    }


}
