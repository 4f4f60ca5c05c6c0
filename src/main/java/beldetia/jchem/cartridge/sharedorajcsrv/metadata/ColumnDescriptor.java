package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Definition of one column of an index table: name, JDBC type ({@link Types}), size, default
 * value and nullability. {@link #toString()} gives the column's DDL text as used in
 * <code>CREATE TABLE</code> and <code>ALTER TABLE ... ADD/MODIFY</code>. Two descriptors are
 * {@link #equals(Object) equal} when they name the same column; {@link #isSame} compares the
 * whole definition.
 */
public class ColumnDescriptor {
    /** Oracle type names as all_tab_cols lists them. */
    private static final String[][] ORACLE_TYPES = {
        {"VARCHAR2", String.valueOf(Types.VARCHAR)}, {"NUMBER", String.valueOf(Types.NUMERIC)},
        {"FLOAT", String.valueOf(Types.FLOAT)}, {"BLOB", String.valueOf(Types.BLOB)},
        {"CLOB", String.valueOf(Types.CLOB)}, {"DATE", String.valueOf(Types.DATE)}};

    public String colName;
    public int colType;
    /** Length or precision; -1 or 0 when the type has none. */
    public int colSize;
    public String defaultValue;
    public boolean nullable;
    /** Earlier names of the column: an existing column with such a name is renamed. */
    public List<String> oldNameList;

    public ColumnDescriptor(String colName, int colType) {
        this(colName, colType, -1);
    }

    public ColumnDescriptor(String colName, int colType, int colSize) {
        this(colName, colType, colSize, null, true);
    }

    public ColumnDescriptor(String colName, int colType, int colSize, String defaultValue, boolean nullable) {
        this(colName, colType, colSize, defaultValue, nullable, null);
    }

    public ColumnDescriptor(String colName, int colType, int colSize, String defaultValue,
            boolean nullable, List<String> oldNameList) {
        // Upper-cased so that equals and hashCode ignore case, e.g. "cd_hash" equals "CD_HASH".
        this.colName = colName.toUpperCase();
        this.colType = colType;
        this.colSize = colSize;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.oldNameList = oldNameList;
    }

    /** The same definition under another name. */
    public ColumnDescriptor(ColumnDescriptor other, String colName) {
        // The old names are not carried over.
        this(colName, other.colType, other.colSize, other.defaultValue, other.nullable);
    }

    /** Reads the current row of a query on Oracle's all_tab_cols view. */
    public ColumnDescriptor(ResultSet rs) throws SQLException {
        // Upper-cased like the other constructors, so it compares with descriptors built in code.
        this.colName = rs.getString("COLUMN_NAME").toUpperCase();
        String dataType = rs.getString("DATA_TYPE");
        // A type missing from ORACLE_TYPES stays OTHER. getTypeName then throws, so such a column
        // cannot be written as DDL.
        this.colType = Types.OTHER;
        // The names are distinct, so at most one entry matches.
        for (String[] t : ORACLE_TYPES) {
            if (t[0].equalsIgnoreCase(dataType)) {
                colType = Integer.parseInt(t[1]);
            }
        }
        if (colType == Types.NUMERIC) {
            // getInt gives 0 for NULL, so wasNull is checked. NUMBER without precision gets -1 and
            // is written as plain NUMBER.
            int precision = rs.getInt("DATA_PRECISION");
            colSize = rs.wasNull() ? -1 : precision;
        } else if (colType == Types.VARCHAR) {
            colSize = rs.getInt("DATA_LENGTH");
        } else {
            // Sizes of other types, e.g. FLOAT precision, are not kept.
            colSize = -1;
        }
        String def = rs.getString("DATA_DEFAULT");
        // Trimmed. Blank and the text NULL mean no default, so such a column is the same as one
        // defined with none.
        defaultValue = def == null || def.trim().length() == 0 || def.trim().equalsIgnoreCase("NULL")
                ? null : def.trim();
        // Only "N" means NOT NULL; any other value, null included, counts as nullable.
        nullable = !"N".equalsIgnoreCase(rs.getString("NULLABLE"));
    }

    private boolean hasSize() {
        // Only VARCHAR and NUMERIC carry a size, and only when it is positive: 0 and -1 both mean
        // none.
        return (colType == Types.VARCHAR || colType == Types.NUMERIC) && colSize > 0;
    }

    private boolean isLob() {
        return colType == Types.BLOB || colType == Types.CLOB;
    }

    /** Whether Oracle can change the column in place (ALTER TABLE MODIFY); LOB columns not. */
    public boolean isModifiable() {
        return !isLob();
    }

    /** Whether the other descriptor defines the same column in the same way. */
    public boolean isSame(ColumnDescriptor other) {
        // Sizes count only where they are written. NUMBER with -1 and with 0 are the same;
        // NUMBER(10) and NUMBER are not. Defaults compare as exact text.
        return equals(other) && colType == other.colType
                && (hasSize() ? colSize == other.colSize : !other.hasSize())
                && (defaultValue == null ? other.defaultValue == null
                        : defaultValue.equals(other.defaultValue))
                && nullable == other.nullable;
    }

    /**
     * The LOB storage clause appended to a CREATE TABLE for this column, null if the column is
     * not a LOB. Small LOBs are kept in the row and read through the buffer cache.
     */
    public String getColumnStorageExtension() {
        return isLob() ? " LOB (" + colName + ") STORE AS (ENABLE STORAGE IN ROW CACHE)" : null;
    }

    private String getTypeName() {
        for (String[] t : ORACLE_TYPES) {
            if (Integer.parseInt(t[1]) == colType) {
                return hasSize() ? t[0] + "(" + colSize + ")" : t[0];
            }
        }
        // Reached for OTHER or any type not in ORACLE_TYPES, e.g. a column read from the database
        // as RAW.
        throw new IllegalStateException("Unsupported column type " + colType + " of " + colName);
    }

    @Override
    public boolean equals(Object o) {
        // Name only, so two definitions of one column collide in sets and lists; isSame compares
        // the whole definition.
        return o instanceof ColumnDescriptor && colName.equals(((ColumnDescriptor) o).colName);
    }

    @Override
    public int hashCode() {
        return colName.hashCode();
    }

    /** The column's definition in DDL, e.g. <code>CD_HASH NUMBER(10)</code>. */
    @Override
    public String toString() {
        // Type first, then DEFAULT, then NOT NULL, the order Oracle's column syntax takes, e.g.
        // FLAG NUMBER(1) DEFAULT 0 NOT NULL.
        StringBuilder sb = new StringBuilder(colName).append(' ').append(getTypeName());
        if (defaultValue != null) {
            sb.append(" DEFAULT ").append(defaultValue);
        }
        if (!nullable) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }
}
