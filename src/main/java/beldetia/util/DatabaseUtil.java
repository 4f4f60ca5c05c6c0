/*
 * Maps a database product name, as reported by JDBC metadata, to the index of the first
 * DatabaseConstants.DBMS_TYPE_NAMES entry it starts with.
 */
package beldetia.util;

import beldetia.jchem.db.DatabaseConstants;

import java.sql.SQLException;

public class DatabaseUtil {

	public static int getDBMSType(String databaseMetadataProductName)
	        throws SQLException {

	    // HXSQL is handled as HSQL
	    if (databaseMetadataProductName.startsWith("HXSQL")) {
	    	databaseMetadataProductName = "HSQL";
	    }

	    // Index 0 is never returned; no match throws SQLException. Example: "HXSQL 2" is first
	    // rewritten to "HSQL".
	    for (   int i = 1; 
		    i < DatabaseConstants.DBMS_TYPE_NAMES.length;
		    i++
	    ) 
	    {
	    	if (databaseMetadataProductName.startsWith(DatabaseConstants.DBMS_TYPE_NAMES[i])) {
	    		return i;
	    	} 
	    }

	    throw new SQLException(
		   "Unknown or not supported database type: "
		   + databaseMetadataProductName
		   );
	}

}
