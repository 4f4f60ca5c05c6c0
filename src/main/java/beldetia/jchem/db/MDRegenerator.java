package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 *   This class regenerates the descriptor tables in the database.
 */
public class MDRegenerator {

    /**
     * Shared by every run overload; the descriptor table rows are written through the single
     * writer created in the constructor.
     */
    private final ConnectionHandler conh;
    private final ProgressWriter pw;
    private final MDDBWriter writer;
    private final DatabaseProperties dbProp;
    /**
     * Set when a molecule or an SQL step fails and never reset, so one failure marks every later
     * run on this instance.
     */
    public boolean wasError = false;
    
    /**
     * Constructor.
     * @param conh ConnectionHandler to communicate with the database.
     * @param pw ProgressWriter to write log and progress
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw;
        writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        // Update mode lets the writer overwrite existing descriptor rows during regeneration
        // instead of only inserting new ones.
        writer.setUpdateMode(true);
        // Read once here, so table and descriptor lists are not refreshed for later runs on this
        // instance.
        dbProp = new DatabaseProperties(conh, false);
    }
    
    /**
     * Constructor.
     * @param conh ConnectionHandler to communicate with the database.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MDRegenerator(ConnectionHandler conh) throws SQLException {
        // With no ProgressWriter, progress, logging and cancellation are all skipped.
        this(conh, null);
    }
    
    /**
     * Closes the <code>MDDBWriter</code>.
     */
    public void close() {
        try {
            // A close failure is only printed, never rethrown, so callers cannot tell whether the
            // last rows were flushed.
            writer.close();
        } catch (MDWriterException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Regenerate a given descriptor table. It regenerates for all the rows of the structure table.
     * @param strucTableName Structure table name.
     * @param descriptor Descriptor name.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void run(String strucTableName, String descriptor) throws SQLException {
        // Match is case-insensitive, so "PF" and "pf" select the same descriptor.
        boolean descFound = checkDescriptor(strucTableName, descriptor);
        if (!descFound) {
            throw new SQLException("Descriptor '" + descriptor + "' is not found " + 
                    "for structure table '" + strucTableName + "'.");
        }

        // Each dialect fetches the single next row above the last cd_id, so rows are processed one
        // at a time in cd_id order without holding a large result set open.
        String sql = "";
        // SELECT the first 1
        if (dbProp.dbmsType == DatabaseOptions.MYSQL ||
                dbProp.dbmsType == DatabaseOptions.POSTGRESQL ||
                dbProp.dbmsType == DatabaseOptions.HSQLDB) {
            sql = "SELECT cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ? " +
                    "ORDER BY cd_id LIMIT 1";
        } else if (dbProp.dbmsType == DatabaseOptions.ORACLE) {
            // The rownum filter is applied before the outer ORDER BY, so the inner select orders
            // rows by cd_id.
            sql = "SELECT cd_id, cd_structure FROM (SELECT cd_id, cd_structure FROM "
                    + strucTableName + " WHERE cd_id > ? ORDER BY cd_id) WHERE rownum <= 1 ORDER BY cd_id";
        } else if (dbProp.dbmsType == DatabaseOptions.MSSQLSERVER ||
                dbProp.dbmsType == DatabaseOptions.ACCESS) {
            sql = "SELECT TOP 1 cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ? " +
                    "ORDER BY cd_id";
        } else if (dbProp.dbmsType == DatabaseOptions.DERBY) {
            // ROW_NUMBER is numbered over rows already ordered by cd_id, so number 1 is the lowest
            // cd_id above the current id. OVER takes no ORDER BY in this dialect.
            sql = "SELECT cd_id, cd_structure FROM (SELECT ROW_NUMBER() OVER() AS rownum, cd_id, " +
                    "cd_structure FROM (SELECT cd_id, cd_structure FROM " + strucTableName +
                    " WHERE cd_id > ? ORDER BY cd_id) AS ord) AS tmp " + 
                    "WHERE rownum <= 1 ORDER BY cd_id";
        } else if (dbProp.dbmsType == DatabaseOptions.DB2) {
            // Ordered by cd_id, so the row returned is the lowest cd_id above the current id.
            sql = "SELECT cd_id, cd_structure FROM " + strucTableName +
                    " WHERE cd_id > ? ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
        } else {
            // Any dbmsType not listed stops the run before anything is written.
            throw new SQLException("Operation is not supported for this database");
        }
        // Start below any positive cd_id; rows with cd_id 0 or negative are never visited.
        int id = 0;
        String[] mdNames = new String[1];
        mdNames[0] = descriptor;
        writer.setMDNames(mdNames);
        writer.setStructureTable(strucTableName);
        if(pw!=null) {
            pw.reset();
            // The maximum is a row count while progress is set to cd_id, so the bar can overshoot
            // when ids have gaps.
            pw.setMaximum(DBUtil.getRowCount(conh.getConnection(), strucTableName));
        }
        try {
            PreparedStatement pstmt = conh.getConnection().prepareStatement(sql);
            try {
                while (true) {
                    // Cancellation is checked only between molecules; the molecule being written
                    // is finished first.
                    if (pw != null && pw.isCanceled()) {
                        break;
                    }
                    pstmt.setInt(1, id);
                    ResultSet rs = pstmt.executeQuery();
                    try {
                        if (rs.next()) {
                            // Advancing id to the fetched cd_id moves the cursor; if it did not
                            // advance the loop would fetch the same row forever.
                            id = rs.getInt(1);
                            byte[] structure = DatabaseTools.readBytes(rs, 2);
                            // Closed early so the result set is released before the descriptor
                            // write; the finally close then runs again on an already closed set.
                            rs.close();

                            if (pw != null) {
                                pw.setProgress(id);
                                pw.setNote("Descriptor name: " + descriptor + "     ID: " + id);
                            }
                            try {
                                writer.put((new MolHandler(structure)).getMolecule(), id);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                if (pw != null) {
                                    pw.log(0, "Error at molecule with cd_id: " + id, e);
                                }
                                wasError = true;
                            }
                        } else {
                            break;
                        }
                    } finally {
                        rs.close();
                    }
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            // SQL errors during the scan are swallowed here and only reflected in wasError,
            // despite the throws clause.
            e.printStackTrace();
            wasError = true;
        }
    }

    /**
     * Regenerate all the descriptor tables connected to a given structure table.
     * @param strucTableName Structure table name.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void run(String strucTableName) throws SQLException {
        Vector<String> tables = dbProp.getStructureTableNames();
        // Normalised to include the schema so it matches the names stored in the property table.
        strucTableName = TableInfo.getTableNameWithSchema(conh.getConnection(), strucTableName);
        boolean tableFound = containsTable(tables, strucTableName);
        if (!tableFound) {
            throw new SQLException("Table '" + strucTableName + "' is not found.");
        }

        String[] descriptors = dbProp.getMolecularDescriptors(strucTableName);
        for (int i=0; i<descriptors.length; i++) {
            run(strucTableName, descriptors[i]);
        }
        // After a cancel the stored mdVersion is left untouched, so a partly regenerated table is
        // not marked current.
        if ((this.pw == null || !this.pw.isCanceled())) {
            updatePropertiesAfterRegen(dbProp, strucTableName);
        }
    }

    private boolean containsTable(Vector<String> tables, String strucTableName) {
        for (String table : tables) {
            if (strucTableName.equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Regenerate all the descriptor tables in the database.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void run() throws SQLException {
        // regenerate all
        Vector<String> tables = dbProp.getStructureTableNames();
        for (int i=0; i<tables.size(); i++) {
            // Each table is regenerated in turn; an unknown descriptor on one table throws and
            // stops the remaining tables.
            run(tables.get(i));
        }
    }

    private boolean checkDescriptor(String strucTableName, String descriptor) throws SQLException {
        String[] descriptors = dbProp.getMolecularDescriptors(strucTableName);
        boolean descFound = false;
        for (int i=0; i<descriptors.length; i++) {
            if (descriptors[i].equalsIgnoreCase(descriptor)) {
                // descriptor found in MD table
                descFound = true;
                break;
            }
        }
        return descFound;
    }

    /**
     * Records the version deduced for the table under the property mdVersion once all its
     * descriptors are rebuilt.
     */
    static void updatePropertiesAfterRegen(final DatabaseProperties dbProp,
            final String tableName) throws SQLException {
        dbProp.setTableProperty(tableName, "mdVersion",
                RegenerationChecker.deduceTableVersion(
                        tableName, dbProp, 3).toString());
    }

}
