package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * This class implements the methods required by the jccstore interfaces
 * and not implemented in jchemcartridge.
 * 
 *
 */public class DbJccSupport {
	/**
	 * Creates a struct_prop_table record.
     *
     * @param conh      connection handler of the database
     * @param options
     * @throws java.sql.SQLException
     */
    public static void saveCreationProperties(ConnectionHandler conh, StructureTableOptions options) throws SQLException {
		TableInfo.saveCreationProperties(conh, options);
	}

    /**
     * Both regenerators update the table's properties, in this order.
     */
    public static void updatePropertiesAfterRegen(DatabaseProperties dbProp, String tableName)  throws SQLException {
		MDRegenerator.updatePropertiesAfterRegen(dbProp, tableName);
		CTColumnRegenerator.updatePropertiesAfterRegen(dbProp, tableName);
	}
}
