/*
 * Reads the cache registration rows that belong to one structure table. The constructor derives
 * the registration table name from the property table name, and getCacheRegistrationInfos selects
 * the cache id, protection flag and registration time from that table. Each row becomes a
 * CacheRegistrationInfo.
 */
package beldetia.jchem.db.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CacheRegistrationBase {
    
    public static final String CACHE_ID_FIELD_NAME = "cache_id"; 
    public static final String CACHE_TIME_FIELD_NAME = "registration_time";
    public static final String CACHE_PROTECTED_FIELD_NAME = "is_protected";
    public static final int CACHE_ID_LENGTH = 32;
    public static final String CACHE_UPDATE_ID_FIELD_NAME = "update_id";
    public static final String CACHE_UPDATE_INFO_FIELD_NAME = "update_info";
    
    public static final String PROP_CACHE_REGISTRATION_TABLE_NAME = "cache.registration_table";
    public static final String PROP_CACHE_VALIDITY_TIMESTAMP = "cache.validity_timestamp";
    
    protected Connection con;
    protected String propertyTable;
    protected String cacheTable;
    
    public CacheRegistrationBase(Connection con, String propertyTable) 
        throws SQLException {
        this.con = con;
        this.propertyTable = propertyTable;
        // The registration table is the property table name with "_CR" appended, so
        // "JCHEMPROPERTIES" gives "JCHEMPROPERTIES_CR"; nothing here checks that such a table
        // exists.
        this.cacheTable = propertyTable+"_CR";
    }
    
    public List<CacheRegistrationInfo> getCacheRegistrationInfos() throws SQLException {
        List<CacheRegistrationInfo> ret = new ArrayList<CacheRegistrationInfo>();
        Statement stmt = con.createStatement();
        try {
            String sqlCaches = 
                "SELECT "+CACHE_ID_FIELD_NAME+", "+CACHE_PROTECTED_FIELD_NAME+", "+CACHE_TIME_FIELD_NAME+
                " FROM "+cacheTable;
            // Columns are read by position, so the SELECT order must match the reads below: 1 is
            // the id, 2 is the protection flag, 3 is the time.
            ResultSet rs = stmt.executeQuery(sqlCaches);
            try {
                while (rs.next()) {
                    // Any nonzero protection value becomes true; an SQL NULL reads as 0 through
                    // getInt and so becomes false.
                    ret.add(
                            new CacheRegistrationInfo(
                                    rs.getString(1), 
                                    rs.getInt(2)!=0, 
                                    rs.getString(3)));
                }
            } finally {
                // The result set is closed before the statement in nested finally blocks, so both
                // are released even when reading a row throws.
                rs.close();
            }
        } finally {
            stmt.close();
        }
        
        return ret;
    }

}
