package beldetia.jchem.db;

/**
 * Names of the table properties that store the Chemical Terms expression of a column:
 * {@code <table>.chemTermColumn.<column>} (for an index table {@code <table>.index.chemTermColumn.<column>}).
 * The column name is always the text after the last dot.
 */
public class CTColumnPropUtil {

    /** The common prefix of the Chemical Terms column properties of a table, ending in a dot. */
    public static String getChemTermColumnPropNamePfx(String tableNameWithSchema, boolean indexTable) {
        // For example, "SCOTT.MOLS" as an index table gives "SCOTT.MOLS.index.chemTermColumn.".
        return tableNameWithSchema + (indexTable ? ".index" : "") + ".chemTermColumn.";
    }

    /** The property name that stores the Chemical Terms expression of the column. */
    public static String getChemTermColumnPropName(String tableNameWithSchema, boolean indexTable,
            String columnName) {
        // The column name is read back as the text after the last dot, so it must contain no dot.
        return getChemTermColumnPropNamePfx(tableNameWithSchema, indexTable) + columnName;
    }

    private CTColumnPropUtil() {
    }
}
