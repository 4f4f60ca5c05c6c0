/*
 * Exports database table rows as molecules in a chosen chemical file format to an output stream.
 * The constructor builds the query and picks one of two modes. In streaming mode, one query reads
 * all fields ordered by CD_ID. In batch mode, the matching CD_ID values are collected first and
 * full rows are then fetched 500 at a time through IN lists. Callers call writeNext until it
 * returns false and then call close. Each call turns one row into a Molecule with database columns
 * as properties, and a MolExporter is created lazily on the first molecule to write it.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.file.FieldData;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility that connects to the database and retrieves the molecules in
 * the database and write them out in the specified format into the
 * specified OutputStream. The constructor may execute an SQL call.
 * The <code>writeNext()</code> method can be called to retrieve the SQL row.
 */

public class SQLToFileHandler {

    private static final Logger logger = Logger.getLogger(SQLToFileHandler.class.getName());
    /**
     * A molfile text with no atoms or bonds, put in place of structure bytes whose format cannot
     * be detected, so such a row still produces a record.
     */
    private static final byte[] EMPTY_MOLBYTES =
    	ByteArrayConverterUtil.convertToByteArray(
        "\n"+
        "  Empty strycture\n" +
        "\n" +
        "  0  0  0  0  0  0            999 V2000\n" +
        "M  END" );

    /** result set of the current query */
    private ResultSet rs;
    /** SQL statement */
    private Statement stmt;
    /** structure converter */
    private MolExporter exporter = null;
    /** tableinfo for the current table */
    private TableInfo tableInfo;

    /** connection to the database */
    private Connection con;

    /** name of the database table */
    private String tableName;

    /** the output format */
    private int format;

    /**
     * When set, this query is run verbatim: column 1 is read as the structure, every other column
     * as a property, and tableInfo is not used to look up fields.
     */
    private String customSelect = null;

    /**
     * Property names for custom-select columns; index 0 names column 2, because column 1 holds the
     * structure.
     */
    private String[] outputFieldNames = null;

    /**
     * Keyed by lower-case column name; a matching entry overrides whatever property name was
     * chosen otherwise.
     */
    private Map<String, String> outputFieldConversion = null;

    private boolean batchMode = false;

    /**
     * Sorted CD_ID values still to be fetched in batch mode; pos walks through it.
     */
    private IntVector idsToExport = null;

    private String sql = null;

    /**
     * Largest number of IDs put into one IN list.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Index of the next ID in idsToExport not yet put into a batch query; it only grows.
     */
    private int pos = 0;

    private OutputStream os;

    /**
     * Table type from DatabaseProperties, or 0 when no table name is given; it decides whether
     * SMILES structures are read as SMARTS.
     */
    private int tableType;

    /**
     * Set only when writeNext turned auto-commit off, so auto-commit can be restored after the
     * last row.
     */
    private boolean setAutoCommit = false;

    /**
     * Creates the utility used for exporting db table content to the specified format.
     * @param conh the connection handler.
     * @param tableName the database table;
     * @param tableInfo the tableinfo of the database <code>table</code>
     * @param format the export format index.
     * @throws SQLException If a database access error occurs.
     */
    public SQLToFileHandler(
            ConnectionHandler conh, 
            String tableName,
            OutputStream os,
            TableInfo tableInfo, 
            int format,
            String conditions) 
    throws SQLException, MolExportException, IOException {
    	// Plain table export: no ID filter, no custom query and default property names.
    	this(conh, tableName, os, tableInfo, format, conditions, null, null, null, null);
    }

    /**
     * Creates the utility used for exporting db table content to the specified format.
     * @param conh the connection handler.
     * @param tableName the database table;
     * @param tableInfo the tableinfo of the database <code>table</code>
     * @param format the export format index.
     * @throws SQLException If a database access error occurs.
     */
    public SQLToFileHandler(
            ConnectionHandler conh, 
            String tableName,
            OutputStream os,
            TableInfo tableInfo, 
            int format,
            String conditions,
            int[] idList,
            String customSelect,
            String[] outputFieldNames,
            Map<String, String> outputFieldConversion) 
    throws SQLException, MolExportException, IOException {
        con = conh.getConnection();
        this.tableName = tableName;
        this.tableInfo = tableInfo;
        this.customSelect = customSelect;
        this.outputFieldNames = outputFieldNames;
        this.outputFieldConversion = outputFieldConversion;
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        // The table type can only be looked up for a named table; a custom select without a table
        // falls back to 0.
        if(tableName != null) {
                tableType = dbProp.getTableType(tableName);
        }
        else {
            tableType = 0;
        }
        this.os = os;
        this.format = format;
        batchMode = false;
        // This single statement runs every query, both here and in the batch queries built by
        // writeNext.
        stmt = con.createStatement();

        // This branch takes the given IDs directly, sorted, without running a query here; the rows
        // are fetched later in batches.
        if(conditions == "" && idList != null) {
            Arrays.sort(idList);
            idsToExport = new IntVector(idList);
            batchMode = true;
        }
        else {
            if(customSelect == null) {
                StringBuffer sb = new StringBuffer("SELECT ");
                // Batch mode applies when an ID list is given or the DBMS is MySQL; then only
                // CD_ID is selected here and full rows are read later.
                batchMode = (idList != null || DatabaseOptions.getDBMSType(con) == DatabaseOptions.MYSQL);
                if(!batchMode) {
                    for(int i=0; i<tableInfo.size(); i++) {
                        FieldInfo field = tableInfo.fieldAt(i);
                        if(i>0) sb.append(", ");
                        sb.append(tableName+".");
                        sb.append(field.getName());
                    }
                }
                else {
                    sb.append(tableName+".");
                    sb.append("CD_ID");
                }
                sb.append("\nFROM " + tableName);
                // The conditions text is appended raw after the FROM clause, so it must be a
                // complete clause or empty.
                sb.append("\n" + conditions);
                if(!batchMode) sb.append("\nORDER BY CD_ID");
                sql = sb.toString();
            }
            else {
                sql = customSelect;
            }
            int dbms = DatabaseOptions.getDBMSType(con);
            // For MySQL, a fetch size of Integer.MIN_VALUE makes the driver stream rows one at a
            // time instead of buffering the whole result.
            if(customSelect != null && dbms == DatabaseOptions.MYSQL)
                stmt.setFetchSize(Integer.MIN_VALUE);
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
    
            if(batchMode) {
                idsToExport = new IntVector();
                // The binary search below needs a sorted list; for example idList {7,3} becomes
                // {3,7}, and query IDs 3, 5, 7 leave idsToExport as {3,7}.
                if(idList != null)
                    Arrays.sort(idList);
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if(idList != null && Arrays.binarySearch(idList, id) < 0) continue;
                    idsToExport.add(id);
                }
                rs.close();
                // Nulling rs signals writeNext to build its first batch query.
                rs = null;
                // Sorting keeps the batches, and so the exported records, in ascending CD_ID
                // order.
                idsToExport.sort();
            }
        }
    }

    /**
     * Turns the current row into one record. The structure column (cd_structure, or column 1 under
     * a custom select) becomes the molecule, and other columns become properties. A row that
     * yields no molecule writes nothing.
     */
    private void writeDBRow(ResultSet rs)
    throws IOException, NumberFormatException, SQLException,
    MolFormatException, UnsupportedEncodingException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        Molecule mol = null;
        String formatString = null;
        ArrayList<FieldData> properties = null;
        for (int columnIndex=1; columnIndex<=cols; columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            String lname = name.toLowerCase();

            FieldInfo fieldInfo = null;
            // Under a custom select fieldInfo stays null, so the property branch and getProperty
            // rely on the customSelect checks instead.
            if(customSelect == null)
                fieldInfo = tableInfo.getFieldByName(name);
            if((customSelect != null && columnIndex == 1) || lname.equals("cd_structure")) {
                // read molecule
                byte[] bytes = DatabaseTools.readBytes(rs, columnIndex);
                if(bytes == null) {
                    logger.severe("null structure bytes read from database");
                    continue;
                }
                // The format is detected from the bytes themselves; for query-structure tables a
                // detected SMILES format is read as SMARTS.
                formatString = getFormatString(bytes, tableType);
                // Fall back to an empty molecule if the format could not be determined
                if (formatString == null) {
                	bytes = EMPTY_MOLBYTES;
                	formatString = "mol";
                }
                MoleculeImporter importer =
                    new MoleculeImporter(new ByteArrayInputStream(bytes), formatString);
                mol = importer.read();
                importer.close();

                if(mol == null) {
                    logger.severe("null mol structure read from database");
                    continue;
                }

                // Throws when the molecule does not fit the target format, which aborts the whole
                // export at this row.
                checkReaction(format, mol);
                // Drops properties stored inside the structure data, so only database columns end
                // up as properties.
                mol.clearProperties();
            }
            else if (customSelect != null || fieldInfo.isConnected()) {
                FieldData property = 
            	    getProperty(lname, name, fieldInfo, rs, columnIndex);
                // Null column values are left out rather than written as empty properties.
                if (property.getValue() != null) {
                    if(properties == null)
                        properties = new ArrayList<FieldData>();
                    properties.add(property);
                }
            }
        }

        if(mol == null) {
            return;
        }

        if(properties != null) {
            for (FieldData prop : properties) {
                mol.setProperty(prop.getName(), prop.getValue());
            }
        }

        // Created once, on the first row that yields a molecule. Its field name list comes from
        // that molecule's property keys, or null when that row had no non-null properties, and it
        // stays fixed for every later row.
        if(exporter == null) {
            String[] fieldNames = properties != null ? 
                        mol.properties().getKeys() : null;
            String outputFormat = getOutputFormat(format);
            exporter = new MolExporter(os, outputFormat, false, fieldNames, null);
            exporter.setClean(2, null, MolExporter.FILTER_DIM0);
        }
        exporter.write(mol);
    }

    /**
     * Reads one column as text. A CLOB gives its full content, a BLOB gives its bytes as
     * comma-separated decimals, and anything else gives getString. It then picks the property name
     * and applies the conversion map last.
     */
    private FieldData getProperty(
            String lname, 
            String name, 
            FieldInfo fieldInfo, 
            ResultSet rs,
            int columnIndex
    ) throws IOException, SQLException {
        String value = null;
        if(fieldInfo != null && 
           fieldInfo.getType() == java.sql.Types.CLOB) {
            Clob c = rs.getClob(columnIndex);
            value = (c == null) ? null : c.getSubString(1L, (int)c.length());
        }
        else if(fieldInfo != null && 
           fieldInfo.getType() == java.sql.Types.BLOB) {
            Blob b = rs.getBlob(columnIndex);
            if(b == null)
                value = null;
            else {
                StringBuffer sb = new StringBuffer();
                for(int i=1; i<=b.length(); i++) {
                    if(i>1)
                        sb.append(", ");
                    // Blob positions are 1-based and Java bytes are signed, so bytes 0x01 and 0xFF
                    // give "1, -1".
                    sb.append(b.getBytes(i, 1)[0]);
                }
                value = sb.toString();
            }
        }
        else {
            value = rs.getString(columnIndex);
        }
        String fname = null;
        if(customSelect == null) {
            // For table exports, fingerprint fields keep the column name and other fields use
            // their alternate name from FieldInfo.
            if(fieldInfo.isFingerprint()) 
                    fname = fieldInfo.getName();
            else
                fname = fieldInfo.getOtherName();
        }
        else {
            // Column 3 maps to outputFieldNames[1]; if the array is too short, the raw column name
            // is used.
            if(outputFieldNames != null && outputFieldNames.length > columnIndex-2)
                fname = outputFieldNames[columnIndex-2];
            else
                fname = name;
        }
        if(outputFieldConversion != null && outputFieldConversion.containsKey(lname)) 
            fname = outputFieldConversion.get(lname);
        return new FieldData(fname, value);
    }

    /**
     * Detects the format of stored structure bytes with MolInputStream. On a read error it logs
     * the structure text and returns null, and the caller then falls back to the empty molfile.
     */
    private static String getFormatString(byte[] bytes, int tableType) {
        MolInputStream mis = null;
        String fmt = null;
        try {
            mis = new MolInputStream(new ByteArrayInputStream(bytes));
            fmt = mis.getFormat();
        }
        catch (IOException e) {
            logger.severe("An error occured when trying to read" +
                          "the following molecule from the database table:\n\n" +
                          new String(bytes));
            logger.throwing("SQLToFileHandler", "dbRowToMol", e);
            return null;
        }
        finally { 
            if(mis != null)
                try {
                    mis.close();
                }
                catch (IOException e) {}
        }
        if(tableType == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES && fmt != null) {
            // Only the first occurrence of "smiles" in the detected format string is replaced by
            // "smarts".
            fmt = fmt.replaceFirst("smiles", "smarts");
        }
        return fmt;
    }

    /**
     * Maps a Transfer format constant to the format name given to MolExporter; any other value
     * throws when the first molecule is written.
     */
    private static String getOutputFormat(int format) {
        switch(format) {
            case Transfer.MOLFILE:
                 return "mol";
            case Transfer.SDFILE:
                 return "sdf";
            case Transfer.MRV:
                 return "mrv";
            case Transfer.SMILES:
                 return "smiles";
            case Transfer.RDFILE:
                 return "rdf";
            case Transfer.RXNFILE:
                 return "rxn";
            case Transfer.MOL2FILE:
                 return "mol2";
            case Transfer.INCHI:
                 return "inchi";
            case Transfer.SMARTS:
                 return "smarts";
            case Transfer.CXSMILES:
                 return "cxsmiles";
            case Transfer.CXSMARTS:
                 return "cxsmarts";
            default:
                 throw new IllegalArgumentException("getOutputFormat() is not " +
                                                    "implemented for this format: " + format);
        }
    }

    /**
     * Rejects molecules whose kind the target format cannot hold; MRV and the SMILES and SMARTS
     * variants accept both reactions and structures.
     */
    private static void checkReaction(int format, Molecule mol) throws MolFormatException {
        switch(format) {
        case Transfer.MOLFILE:
        case Transfer.SDFILE:
        case Transfer.MOL2FILE:
            if(mol.isReaction())
                throw new MolFormatException("Cannot export reaction to mol / mol2 / sdf format. Please try to export into rxn or rdf format.");
            break;
        case Transfer.RDFILE:
        case Transfer.RXNFILE:
            if(!mol.isReaction())
                throw new MolFormatException("Cannot export structure to rxn / rdf format, not a reaction.");
            break;
        case Transfer.INCHI:
            if(mol.isReaction())
                throw new MolFormatException("Cannot export reaction to InChI format. Please try to export into smiles or cxsmiles format.");
            break;
        }
    }

    /**
     * Processes the next row and returns true, or returns false when no rows remain; the first
     * call runs the query in streaming mode.
     */
    public boolean writeNext()
    throws IOException, NumberFormatException, SQLException, MolFormatException {
        if(!batchMode) {
            if(rs == null) {
                // The PostgreSQL driver honours a fetch size only with auto-commit off, so it is
                // switched off for this query and restored once the rows run out.
                if(con.getAutoCommit() && DatabaseOptions.getDBMSType(con) == DatabaseOptions.POSTGRESQL) {
                    con.setAutoCommit(false);
                    setAutoCommit = true;
                }
                rs = stmt.executeQuery(sql);
            }
            if(!rs.next()) {
                if(setAutoCommit) con.setAutoCommit(true);
                return false;
            }
        }
        else {
            if(idsToExport.size() == 0) return false;
            boolean couldRead = false;
            if(rs != null) couldRead = rs.next();
            // A new batch is needed on the first call, or when the current batch is used up and
            // IDs remain; for example 1200 IDs give batches of 500, 500 and 200 as pos moves 0,
            // 500, 1000, 1200.
            boolean newRSNeeded = rs == null || (!couldRead && pos < idsToExport.size());
            if(!couldRead && !newRSNeeded)
                return false;
            if(newRSNeeded) {
                if(rs != null) rs.close();
                StringBuffer sb = new StringBuffer("SELECT ");
                for(int i=0; i<tableInfo.size(); i++) {
                    FieldInfo field = tableInfo.fieldAt(i);
                    if(i>0) sb.append(", ");
                    sb.append(tableName+".");
                    sb.append(field.getName());
                }
                sb.append("\nFROM " + tableName);
                sb.append("\nWHERE CD_ID IN(");
                int size = idsToExport.size();
                for(int x=0; x<BATCH_SIZE && pos<size; x++) {
                    if(x>0) sb.append(",");
                    sb.append(idsToExport.get(pos++));
                }
                sb.append(")");
                sb.append(" ORDER BY CD_ID");
                rs = stmt.executeQuery(sb.toString());
                // This returns false when the new batch yields no rows.
                if(!rs.next()) return false;
            }
        }
        writeDBRow(rs);
        return true;
    }

    /**
     * Closing the exporter finishes the written output; the result set and statement are closed
     * too, but the connection is left open.
     */
    public void close() throws IOException, SQLException {
        if(exporter != null)
            exporter.close();
        if(rs != null)
            rs.close();
        if(stmt != null)
            stmt.close();
    }

    /**
     * Counts rows by moving the cursor to the last row, reading its number and rewinding to before
     * the first row; any SQLException is printed and counted as 0.
     */
    public int getResultSize() {
        try {
            if (!rs.last()) {
                return 0;
            }
            int size = rs.getRow();
            rs.beforeFirst();
            return size;
        }
        catch (SQLException ex) {
            System.out.println("SQL error: " + ex);
            return 0;
        }
    }
}
