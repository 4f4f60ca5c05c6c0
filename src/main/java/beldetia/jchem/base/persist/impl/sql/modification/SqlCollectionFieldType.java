package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * A column of a structure table: its name, its JDBC type code ({@link java.sql.Types}) as the
 * store type, its maximum size and whether the database fills it (auto increment).
 */
public class SqlCollectionFieldType implements CollectionFieldType {

    private String name;
    private int sqlType;
    private int maxSize;
    private boolean autoIncrement;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /** The JDBC type code as an Integer. */
    @Override
    public Object getStoreType() {
        // The int is autoboxed to an Integer.
        return sqlType;
    }

    /** Sets the JDBC type code (an Integer). */
    @Override
    public void setStoreType(Object storeType) {
        // A non-Integer value throws ClassCastException, and null throws NullPointerException on
        // unboxing.
        this.sqlType = (Integer) storeType;
    }

    /** The JDBC type code of the column. */
    public int getSqlType() {
        return sqlType;
    }

    @Override
    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    @Override
    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    @Override
    public String toString() {
        // For example, "ID (4)", where 4 is java.sql.Types.INTEGER.
        return name + " (" + sqlType + ")";
    }
}
