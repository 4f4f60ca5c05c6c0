/*
 * Gathers structure table names into one Vector, first from a DatabaseProperties built with false
 * and then from one built with true.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

class CacheUtil {

    static Vector<String> getExistingTables(ConnectionHandler ch) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, false);
        Vector<String> names = dbProps.getStructureTableNames();
        Vector<String> tables = new Vector<String>();
        Enumeration<String> e = names.elements();
        while(e.hasMoreElements()) {
            tables.add(e.nextElement());
        }
        // The second set of names is appended after the first with no duplicate check, so a table
        // listed by both lookups appears twice.
        dbProps = new DatabaseProperties(ch, true);
        names = dbProps.getStructureTableNames();
        e = names.elements();
        while(e.hasMoreElements()) {
            tables.add(e.nextElement());
        }

        return tables;
    }
}
