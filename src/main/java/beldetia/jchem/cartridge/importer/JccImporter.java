/*
 * Loads records from a structure file into an Oracle table through JDBC, one INSERT per record.
 * mainUc parses options and connects with autocommit off. If the probe reports the table missing,
 * it creates the sequence and a two-column table. Then, for each record, it calls setColValue for
 * the structure column and each mapped property, followed by execute. The instance reads column
 * names and SQL types once in the constructor. setColValue collects the current record's columns
 * in activeFieldList, and execute builds or reuses the INSERT, binds the values, runs it, frees
 * temporary LOBs and clears the list.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.db.SettingsHandler;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * JChem Cartridge Importer.
 * Uses JDBC only, but creates Oracle specific query.
 * 
 */
public class JccImporter {

    private static final Logger logger = Logger.getLogger(JccImporter.class.getName());

    /**
     * The INSERT text built below does not vary with these constants, but changing mode between
     * records forces the statement to be rebuilt.
     */
    public static final int UPDATE = 0;
    public static final int INSERT = 1;
    public static final int INSERT_WITH_ID = 2;

    int mode;
    Connection con;
    String tableName;
    String idColName;
    String idSeqName;
    PreparedStatement pstmt = null;
    long totalMemoryAt1000 = 0;
    /**
     * Columns set for the current record, in call order; the INSERT column list and the bind
     * positions follow this order. Entries are the shared Field objects from fields, so a Field's
     * value holds the latest value set for that column.
     */
    private ArrayList<Field> activeFieldList = new ArrayList<Field>();
    /**
     * Temporary LOBs created while binding the current record; they are freed right after the row
     * is inserted.
     */
    private ArrayList<BLOB> tmpBlobs = new ArrayList<BLOB>();
    private ArrayList<CLOB> tmpClobs = new ArrayList<CLOB>();

    /**
     * Column metadata plus the value to bind; there is one instance per table column, created once
     * and reused across records.
     */
    public static class Field {

        String name;
        int type;
        Object value;
    }
    /**
     * All table columns in table order, with upper-cased names, filled by getFieldsFromDB.
     */
    Field[] fields = null;

    /**
     * Construct the importer.
     *
     * @param conn jdbc connection.
     * @param mode import mode.
     * @param tableName name of table.
     * @param idColName name of primary key column.
     * @param idSeqName name of primary key sequence.
     */
    public JccImporter(Connection conn, int mode, String tableName, String idColName,
            String idSeqName) throws SQLException {
        this.mode = mode;
        this.con = conn;
        this.tableName = tableName;
        this.idColName = idColName;
        this.idSeqName = idSeqName;
        // Column metadata must be loaded before any setColValue call, because setColValue looks
        // names up in fields.
        getFieldsFromDB();
    }

    private void getFieldsFromDB() throws SQLException {
        Statement stmt = con.createStatement();
        try {
            // The always-false predicate returns no rows, so only the result set metadata is read.
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 2");
            try {
                ResultSetMetaData rmd = rs.getMetaData();
                int cols = rmd.getColumnCount();
                fields = new Field[cols];
                for (int i = 0; i < cols; i++) {
                    Field field = new Field();
                    // Names are upper-cased so getField, which upper-cases its argument, matches
                    // regardless of case.
                    field.name = rmd.getColumnName(i + 1).toUpperCase();
                    field.type = rmd.getColumnType(i + 1);
                    fields[i] = field;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    private PreparedStatement getPstmtForInsert() throws SQLException {
        StringBuffer sb = new StringBuffer(1000);
        sb.append("INSERT INTO ");
        sb.append(tableName);
        // The key column comes first and takes its value from the sequence, so callers never set
        // it.
        sb.append(" (\n" + idColName);
        StringBuffer values = new StringBuffer(idSeqName + ".nextval");
        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = activeFieldList.get(x);
            // values already starts with the sequence expression, so this test is always true and
            // a comma precedes every column. For example, key ID, sequence S and columns
            // STRUCTURE, NAME give INSERT INTO T (ID, STRUCTURE, NAME) VALUES (S.nextval,?,?),
            // with newlines between the column names.
            if (values.length() > 0) {
                sb.append(",\n");
                values.append(",");
            }
            sb.append(field.name);
            values.append("?");
        }
        sb.append(") ");
        sb = sb.append("VALUES (" + values.toString() + ")");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("INSERT SQL: " + sb.toString());
        }
        return con.prepareStatement(sb.toString());
    }
    /**
     * The mode and column list the current pstmt was built for, compared on each execute to decide
     * whether to reuse it.
     */
    private int lastPstmtMode = 0;
    private ArrayList<Field> lastPstmtFields = null;
    private PreparedStatement getSeqPstmt;

    /**
     * The statement is built from the current activeFieldList and is reused for later records as
     * long as mode and the columns, in their order, are unchanged.
     */
    private void closeAndPrepareIfNeeded() throws SQLException {
        boolean pstmtNeeded = false;
        // Field has no equals override, so the lists compare element by element by identity of the
        // shared Field objects; the same columns in the same order count as a match.
        if (pstmt == null) {
            pstmtNeeded = true;
        } else if (lastPstmtMode != mode || !activeFieldList.equals(lastPstmtFields)) {
            pstmtNeeded = true;
        }
        lastPstmtMode = mode;
        // A copy is stored because activeFieldList is cleared after each execute.
        lastPstmtFields = new ArrayList<Field>(activeFieldList);
        // The old statement is closed only when a new one replaces it.
        if (pstmt != null && pstmtNeeded) {
            pstmt.close();
        }
        if (pstmtNeeded) {
            pstmt = getPstmtForInsert();
        }
    }

    /**
     * Linear search by upper-cased name. An unknown column raises SQLException, so a misspelled
     * mapping fails the record instead of being ignored.
     */
    private Field getField(String name) throws SQLException {
        name = name.toUpperCase();
        for (int x = 0; x < fields.length; x++) {
            Field field = fields[x];
            if (field.name.equals(name)) {
                return field;
            }
        }
        throw new SQLException("ERROR: field \"" + name + "\" is not "
                + "present in table \"" + tableName + "\".");
    }

    private void setValuesForPstmt() throws SQLException, IOException {
        // Bind positions start at 1 and follow activeFieldList order, matching the ? placeholders
        // built in getPstmtForInsert.
        int pos = 0;
        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = activeFieldList.get(x);
            pos++;
            Object value = field.value;
            int type = field.type;
            // A Double NaN is stored as SQL NULL, using the column's own type for setNull.
            if (value == null || value instanceof Double && Double.isNaN((Double) value)) {
                pstmt.setNull(pos, type);
            } else if (type == java.sql.Types.BLOB) {
                byte[] bytes;
                // String values for binary columns are converted with ByteArrayConverterUtil; any
                // other value must already be a byte[] or the cast fails.
                if (value instanceof String) {
                    bytes = ByteArrayConverterUtil.convertToByteArray((String) value);
                } else {
                    bytes = (byte[]) value;
                }
                // Values of up to 2000 bytes are bound directly and larger ones go through a
                // temporary BLOB; for example, 2001 bytes take the BLOB path.
                if (bytes.length > 2000) {
                    BLOB blob = JccImporterOracleSupport.getTmpBLOB(con, bytes);
                    tmpBlobs.add(blob);
                    pstmt.setBlob(pos, blob);
                } else {
                    pstmt.setBytes(pos, bytes);
                }
            } else if (type == java.sql.Types.CLOB) {
                String stringValue = (String) value;
                // The limit is 1024*32-2 = 32766 characters: a 32766-character string is bound
                // with setString, and a 32767-character one through a temporary CLOB. Values must
                // be Strings here.
                if (stringValue.length() > (1024 * 32 - 2)) {
                    CLOB clob = JccImporterOracleSupport.getTmpCLOB(con, stringValue);
                    tmpClobs.add(clob);
                    pstmt.setClob(pos, clob);
                } else {
                    pstmt.setString(pos, stringValue);
                }
            } else if (type == Types.LONGVARBINARY || type == Types.BINARY) {
                byte[] data = null;
                if (value instanceof String) {
                    data = ByteArrayConverterUtil.convertToByteArray((String) value);
                } else {
                    data = (byte[]) value;
                }
                // Long or fixed binary columns are streamed from memory with an explicit length.
                pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
            } else {
                // All other types leave the conversion to the driver.
                pstmt.setObject(pos, value);
            }
        }
    }

    /**
     * Set value for column.
     *
     * @param colName name of column.
     * @param value value.
     */
    public void setColValue(String colName, Object value) throws SQLException {
        // Throws for a column that is not in the table. Each call appends, so setting the same
        // column twice lists it twice in the INSERT, and both positions bind the last value
        // because they share one Field.
        Field f = getField(colName);
        f.value = value;
        activeFieldList.add(f);
    }

    /**
     * Execute the query.
     */
    public void execute() throws SQLException, IOException {
        // The order matters: the statement must exist before binding, temporary LOBs must outlive
        // executeUpdate, and the list is cleared last so the next record starts empty. Nothing is
        // committed here.
        closeAndPrepareIfNeeded();
        setValuesForPstmt();
        pstmt.executeUpdate();
        cleanUpTmpLobs();
        activeFieldList.clear();
    }

    /**
     * CLean up of temporary CLOBs and BLOBs.
     */
    private void cleanUpTmpLobs() throws SQLException {
        // freeTemporary releases the session-duration LOBs, which would otherwise stay allocated
        // until the session ends.
        for (CLOB c : tmpClobs) {
            c.freeTemporary();
        }
        tmpClobs.clear();
        for (BLOB b : tmpBlobs) {
            b.freeTemporary();
        }
        tmpBlobs.clear();
    }

    /**
     * Close the importer.
     */
    public void close() throws SQLException {
        if (pstmt != null) {
            pstmt.close();
        }
        if (getSeqPstmt != null) {
            getSeqPstmt.close();
        }
    }

    /**
     * Uses JDBC.
     */
    public static long mainUc(String[] args) throws Throwable {
        String driverClassName = "oracle.jdbc.OracleDriver";
        String url = null;
        String login = null;
        String password = null;
        String tableName = null;
        String idColName = null;
        String idSeqName = null;
        String structColName = null;
        String fileName = null;
        String fieldToColMapString = null;
        boolean sqlTrace = false;
        long requestedRecordCount = Long.MAX_VALUE;
        // Each value option consumes the following argument through ++i. Any unrecognised argument
        // is rejected with an IllegalArgumentException carrying that argument.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--driver")) {
                driverClassName = args[++i];
            } else if (arg.equals("--url")) {
                url = args[++i];
            } else if (arg.equals("--login") || arg.equals("-l")) {
                login = args[++i];
            } else if (arg.equals("--password") || arg.equals("-p")) {
                password = args[++i];
            } else if (arg.equals("--inputfile")) {
                fileName = args[++i];
            } else if (arg.equals("--field-col-map")) {
                fieldToColMapString = args[++i];
            } else if (arg.equals("--table")) {
                tableName = args[++i];
            } else if (arg.equals("--pk-col")) {
                idColName = args[++i];
            } else if (arg.equals("--pk-seq")) {
                idSeqName = args[++i];
            } else if (arg.equals("--struct-col")) {
                structColName = args[++i];
            } else if (arg.equals("--record-count")) {
                // Parsed as a long; a non-numeric value throws NumberFormatException.
                requestedRecordCount = Long.parseLong(args[++i]);
            } else if (arg.equals("--sql-trace")) {
                sqlTrace = true;
            } else {
                throw new IllegalArgumentException(args[i]);
            }
        }
        if (structColName == null) {
            structColName = "structure";
        }

        Map<String, String> fieldToColMap = new HashMap<String, String>();
        // The map string is split on ';' into field=column pairs; for example,
        // "MW=MOL_WEIGHT;NAME=TITLE" maps property MW to column MOL_WEIGHT. Each item is split at
        // its first '=', and an item without one throws StringIndexOutOfBoundsException.
        if (fieldToColMapString != null) {
            StringTokenizer stzer = new StringTokenizer(fieldToColMapString, ";");
            while (stzer.hasMoreTokens()) {
                String mapItem = stzer.nextToken();
                int esIdx = mapItem.indexOf('=');
                String f = mapItem.substring(0, esIdx);
                String c = mapItem.substring(esIdx + 1);
                fieldToColMap.put(f, c);
            }
        }
        Throwable error = null;
        long recordCount = 0;
        Connection conn = getConnection(driverClassName, url, login, password);
        try {
            // When --sql-trace is given, an Oracle session event statement is issued before any
            // import work.
            if (sqlTrace) {
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute("alter session set events '10046 trace name context forever, level 12'");
                } finally {
                    stmt.close();
                }
            }
            // Returns the key column and sequence names to use, after filling in defaults or
            // creating the objects.
            String[] idColSeq = checkCreateTable(conn, tableName, idColName, idSeqName, structColName);
            idColName = idColSeq[0];
            idSeqName = idColSeq[1];

            long start = System.currentTimeMillis();
            JccImporter jcimp = new JccImporter(conn, JccImporter.INSERT, tableName, idColName, idSeqName);
            InputStream is = new BufferedInputStream(new FileInputStream(fileName));
            try {
                MRecordReader recordReader = MFileFormatUtil.createRecordReader(is, null);
                MRecord rec;
                long tt1 = 0;
                long tt2 = 0;
                long t1 = System.nanoTime();
                // The count limit is checked after nextRecord, so reaching the limit still reads
                // one more record, which is then discarded.
                while ((rec = recordReader.nextRecord()) != null && recordCount < requestedRecordCount) {
                    String header = recordReader.getHeaderAsString();
                    String footer = recordReader.getFooterAsString();
                    // The reader's header and footer are wrapped around each record, so every
                    // stored structure text carries them around its own record.
                    StringBuffer source = new StringBuffer();
                    if (header != null) {
                        source.append(header);
                    }
                    source.append(rec.getString());
                    if (footer != null) {
                        source.append(footer);
                    }
                    jcimp.setColValue(structColName, source.toString());
                    MPropertyContainer propContainer = rec.getPropertyContainer();
                    String[] keys = propContainer.getKeys();
                    // Only properties named in the map are stored; all others are skipped.
                    for (String key : keys) {
                        String colName = fieldToColMap.get(key);
                        if (colName != null) {
                            String value = MPropHandler.convertToString(propContainer, key);
                            jcimp.setColValue(colName, value);
                        }
                    }
                    // tt1 accumulates the time spent reading and preparing a record, and tt2 the
                    // time spent in execute. Both are in nanoseconds, printed as whole seconds
                    // every 1000 records and then reset.
                    long t2 = System.nanoTime();
                    jcimp.execute();
                    long t3 = System.nanoTime();
                    tt1 += t2 - t1;
                    tt2 += t3 - t2;
                    ++recordCount;
                    if (recordCount % 1000 == 0) {
                        System.err.println(recordCount + "[" + tt1 / 1000000000L + ", " + tt2 / 1000000000L + "], ");
                        tt1 = 0;
                        tt2 = 0;
                    }
                    // Autocommit is off, so rows become permanent only at every 10000th record and
                    // at the final commit below.
                    if (recordCount % 10000 == 0) {
                        conn.commit();
                    }
                    // Restarting the clock here keeps the progress output and the commit out of
                    // tt1.
                    t1 = System.nanoTime();
                }
            } finally {
                is.close();
            }
            conn.commit();
            long stop = System.currentTimeMillis();
            System.out.println("Took " + ((stop - start) / 1000) + " seconds to import " + fileName + " into " + login + "." + tableName);
        } catch (Throwable throwable) {
            error = throwable;
        } finally {
            // the original error wins over a failure while closing
            try {
                conn.close();
            } finally {
                if (error != null) {
                    throw error;
                }
            }
        }
        // Reached only when no error occurred; returns the number of records inserted.
        return recordCount;
    }

    private static String[] checkCreateTable(Connection conn, String tableName, String idColName,
            String idSeqName, String structColName) throws SQLException {
        // The probe query succeeds on an existing table without reading any rows.
        String sql = "select count(*) from " + tableName + " where 1 = 2";
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
            // For an existing table, defaults apply only when no key column was given; a given key
            // column without a sequence leaves the sequence name null.
            if (idColName == null) {
                idColName = "id";
                if (idSeqName == null) {
                    idSeqName = tableName + "_pksq";
                }
            }
            return new String[]{idColName, idSeqName};
        } catch (SQLException sqlException) {
            // On this error code the sequence and table are created; any other SQL error is
            // rethrown.
            if (sqlException.getErrorCode() == 942) {
                // probably the table does not exist
                idSeqName = createSequence(conn, tableName, idSeqName);
                idColName = createTable(conn, tableName, idColName, structColName);
                return new String[]{idColName, idSeqName};
            } else {
                throw sqlException;
            }
        } finally {
            stmt.close();
        }
    }

    private static String createSequence(Connection conn, String tableName, String idSeqName) throws SQLException {
        if (idSeqName == null) {
            idSeqName = tableName + "_pksq";
        }
        // The DDL text comes from OracleColumnSettings; the default name is the table name plus
        // _pksq, e.g. MOLS_pksq.
        String sql = OracleColumnSettings.INSTANCE.createSequenceString(idSeqName);
        Statement stmt = conn.createStatement();
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Creating sequence: " + sql);
            }
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        return idSeqName;
    }

    private static String createTable(Connection conn, String tableName,
            String idColName, String structColName) throws SQLException {
        if (idColName == null) {
            idColName = "id";
        }
        // The created table has only the key and structure columns, e.g. create table MOLS (id
        // number primary key, structure clob) lob(structure) store as (cache). Mapped property
        // columns are not created, so setColValue rejects them in getField.
        String sql = "create table " + tableName + " ("
                + idColName + " number primary key, "
                + structColName + " clob) lob(" + structColName + ") store as (cache)";
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        return idColName;
    }

    private static Connection getConnection(String driverClassName, String url,
            String login, String password) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
        // Starts from the stored settings and overrides only the values given on the command line.
        SettingsHandler sh = new SettingsHandler();
        Properties settings = sh.getSettings();
        if (url != null) {
            settings.put("connection.jdbcUrl", url);
        }
        if (driverClassName != null) {
            settings.put("connection.jdbcDriver", driverClassName);
        }
        if (login != null) {
            settings.put("connection.login", login);
        }
        if (password != null) {
            settings.put("connection.password", password);
        }
        ConnectionHandler conh = new ConnectionHandler();
        conh.loadValuesFromProperties(settings);
        conh.connectToDatabase();
        Connection conn = conh.getConnection();
        // Autocommit is turned off so that mainUc controls the commit points.
        conn.setAutoCommit(false);
        return conn;
    }

    /** 
     * Run the importer from command line.
     */
    public static void main(String[] args) {
        try {
            // Prints the imported record count; any failure prints its stack trace and exits with
            // status 1.
            System.out.println(mainUc(args));
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            System.exit(1);
        }
    }
}
