/*
 * Supplies the database connection, the SQL timestamp expression written into the date column, and
 * the database-type flags that decide how values are bound.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database parameters used by SqlModificationStatement.
 *
 */
public interface SqlModificationDbParameters{

	Connection getConnection();

	String getTimestamp();

	boolean isDbMsSqlServer();

	boolean isDbAccess();

	boolean isDbOracle();

	boolean isDbPostGreSQL();

	boolean isDbOracleCompatibilityMode() throws SQLException;

}
