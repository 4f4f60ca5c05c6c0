package beldetia.descriptors;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MD Database reader. <br> There are two different constructor methods: either
 * generate descriptors from the structures of a table or read the stored descriptor data for each molecule.
 */
public class MDDBReader extends MDReader {

    private static final Logger logger = Logger.getLogger(MDDBReader.class.getName());

    private Connection con;
    private final ConnectionHandler conh;
    Statement stmt = null;
    private ResultSet rs;
    private String sql; //major sql query
    private String strucTableName = null;
    private int lastId = -1;
    private int lastCdId = -1;
    private String[] mdNames = null;
    private int descriptorCount = 0;
    private boolean initialized = false;

    private String query = null; // filtering query
    private IntVector filter = null; // sorted ids returned by the filtering query
    private int[] filterIDList; // id list to filter with
    private int[] filterIDNotList; // ids to be excluded
    private boolean filterIDListsSorted = false; // for speeding up the filtering 
    private int dbms;

    private IntVector mysql_id;

    private int mysqlPos = 0;
    
    private boolean indexTable = false;

    private static final int MYSQL_BATCH_SIZE = 500;

    /**
     * construct MD database reader using descriptor generation
     *
     * @deprecated Use the constructor accepting String as selection filter
     * instead
     * @param ch corresponding connection handler
     * @param strucTableName structure table name
     * @param mdSet desctiptors involved
     * @param sqlCondition filter condition
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName, MDSet mdSet, String sqlCondition) {
        this(strucTableName, ch, mdSet, (sqlCondition != null && sqlCondition.length() > 0) ? "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /**
     * construct MD database reader using descriptor generation
     *
     * @param ch corresponding connection handler
     * @param strucTableName structure table name
     * @param mdSet desctiptors involved
     * @param query filter condition
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, MDSet mdSet, String query) {
        this.generateDescriptor = true;
        this.conh = ch;
        this.strucTableName = strucTableName;
        this.mdSet = mdSet;
        this.query = query;
    }

    /**
     * construct MD database reader using descriptor reading from properties.
     * <br>This is a static reader, does not generate any descriptors.
     *
     * @deprecated Use the constructor accepting String as selection filter
     * instead
     * @param ch corresponding connection handler
     * @param strucTableName structure table name
     * @param mdNames descriptor names
     * @param sqlCondition filter condition
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName, String[] mdNames, String sqlCondition) {
        this(strucTableName, ch, mdNames, (sqlCondition != null && sqlCondition.length() > 0) ? "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /**
     * construct MD database reader using descriptor reading from properties.
     * <br>This is a static reader, does not generate any descriptors.
     *
     * @param ch corresponding connection handler
     * @param strucTableName structure table name
     * @param mdNames descriptor names
     * @param query filter condition
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query) {
        this(strucTableName, ch, mdNames, query, null, null, false);
    }

    /**
     * construct MD database reader using descriptor reading from properties.
     * <br>This is a static reader, does not generate any descriptors.
     *
     * @param strucTableName structure table name
     * @param ch corresponding connection handler
     * @param mdNames descriptor names
     * @param query filter condition
     * @param filterIDList ID list for "IN" query
     * @param filterIDNotList ID list for "NOT IN" query
     * @param indexTable index table is used 
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query, int[] filterIDList, int[] filterIDNotList, boolean indexTable) {
        this.generateDescriptor = false;
        this.conh = ch;
        this.strucTableName = strucTableName;
        this.mdNames = mdNames;
        this.query = query;
        this.filterIDList = filterIDList;
        this.filterIDNotList = filterIDNotList;
        this.indexTable = indexTable;
    }

    /**
     * With subselect support and no ORDER BY in the query, the filter is pushed into SQL as an IN
     * subquery; otherwise its ids are loaded into memory and checked row by row in next().
     */
    private void initFiltering(StringBuffer sb) throws SQLException {
        if (query != null && query.length() != 0) {
            boolean useSubselect = DatabaseOptions.isSubselectSupported(con)
                    && !DBUtil.isSqlContainsOrderBy(query);
            if (useSubselect) {
                if (generateDescriptor) {
                    // The generating select has no WHERE clause yet, while the static select
                    // already ends in join conditions, hence WHERE versus AND.
                    sb.append(" where ");
                } else {
                    sb.append(" and ");
                }

                sb.append(strucTableName + ".cd_id in (" + query + ")");
            } else {
                fillFilter();
            }
        }
    }

    private void fillFilter() throws SQLException {
        filter = new IntVector();
        Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            ResultSet rs = stmt.executeQuery(query);
            try {
                while (rs.next()) {
                    filter.add(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        // Sorted so that next() can look ids up with a binary search.
        filter.sort();
    }

    private void init() throws SQLException {
        con = conh.getConnection();
        dbms = DatabaseOptions.getDBMSType(con);
        // sorting the filterIDLists.
        if (!filterIDListsSorted) {
            if (filterIDList != null) {
                Arrays.sort(filterIDList);
            }
            if (filterIDNotList != null) {
                Arrays.sort(filterIDNotList);
            }
            // Sorting happens once even if init runs again, since the arrays are sorted in place.
            filterIDListsSorted = true;
        }

        // Type 3 is treated as MySQL throughout this class.
        if (dbms == 3) { // MySQL
            initMySQL();
            return;
        }

        StringBuffer select = null;
        select = getSelect(true);
        initFiltering(select);

        sql = select.toString();
    }

    /**
     * On MySQL all matching ids are fetched once into mysql_id, and the data rows are then read
     * per batch by getNextRSForMySQL rather than by a single query.
     */
    private void initMySQL() throws SQLException {
        StringBuffer select = null;
        //if desriptor generation has to be performed..
        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id FROM " + strucTableName);
        } else {
            // Only the id column is selected here; the descriptor data is read later with
            // getSelect(true) per batch.
            select = getSelect(false);
        }
        initFiltering(select);
        String sql = select.toString();
        Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            ResultSet rs = stmt.executeQuery(sql);
            try {
                mysql_id = new IntVector();

                while (rs.next()) {
                    mysql_id.add(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }


    /**
     * For the static reader the descriptor tables are joined to the structure table on CD_ID, so a
     * row exists only for ids present in every descriptor table. With includeData the select lists
     * CD_ID first and then one MD_DATA column per name, which next() reads from column 2 onwards.
     */
    private StringBuffer getSelect(boolean includeData) {
        StringBuffer select = new StringBuffer();
        String tableName;
        if (generateDescriptor) {
            // Also sets descriptorCount, which next() uses to size and loop over descriptors.
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id, cd_structure FROM " + strucTableName);
        } else { //ez a static reader...
            descriptorCount = mdNames.length;
            select.append("select ").append(strucTableName).append(".CD_ID");
            if (includeData) {
                for (int i = 0; i < descriptorCount; i++) {
                    tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                    select.append(',').append(tableName).append(".MD_DATA");
                }
            }
            select.append(" from ").append(strucTableName);
            for (int i = 0; i < descriptorCount; i++) {
                tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(',').append(tableName);
            }
            select.append(" where ");
            for (int i = 0; i < descriptorCount; i++) {
                if (i != 0) {
                    select.append(" and ");
                }
                tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(strucTableName).append(".CD_ID=").append(tableName).append(".CD_ID");
            }
        }
        return select;

    }

    /**
     * A SQLException while building the set is swallowed and null is returned.
     */
    @Override
    public MDSet getMDSet() {
        if (mdSet == null) {
            try {
                createMDSet();
            } catch (SQLException e) {
                mdSet = null;
            }
        }
        return mdSet;
    }

    /**
     * reset file reading to start reading from the beginning
     *
     * @throws MDReaderException
     */
    @Override
    public void reset() throws MDReaderException {

        super.reset();

        // Closing the result set makes the next call of next() run the query again from the start.
        if (rs != null) {
            try {
                rs.close();
                stmt.close();
                rs = null;
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        mysqlPos = 0;
    }

    private void createMDSet() throws SQLException {
        MDTableHandler mdth = new MDTableHandler(conh, strucTableName, indexTable);
        mdSet = mdth.createMDSet(mdNames);
    }

    /**
     * get the next molecule-descriptor pair
     *
     * @return null if database query is exhausted
     * @throws MDReaderException
     */
    @Override
    public MDSet next() throws MDReaderException {
        try {
            if (!initialized) {
                init();
                initialized = true;
            }

            if (mdSet == null) {
                createMDSet();
            }

            if (rs == null) {
                if (dbms != 3) { // not MySQL
                    stmt = con.createStatement();
                    DatabaseOptions.setFetchSize(stmt, 2000, dbms);                    
                    rs = stmt.executeQuery(sql);
                    
                } else {
                    if (!getNextRSForMySQL()) {
                        return null;
                    }
                }
            }

            int currentId = -1;

            do {
                // On MySQL an exhausted batch is followed by the next one; an empty fresh batch
                // ends the read.
                if (!rs.next()) { //no more records
                    if (dbms == 3) { // MySQL
                        if (!getNextRSForMySQL()) {
                            return null;
                        }
                        //sending a fresh batch
                        if (!rs.next()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                currentId = rs.getInt(1);
            } //skip ids rejected by the filter query or the filter lists (IN, NOT IN)
            // An id is emitted only if it is in the filter query result, in the IN list and not in
            // the NOT IN list; all three are sorted before the binary searches here, so unsorted
            // input would silently drop or pass wrong ids.
            while ((filter != null && filter.indexOfWithBinarySearch(currentId) < 0)
                    || (filterIDList != null && Arrays.binarySearch(filterIDList, currentId) < 0)
                    || (filterIDNotList != null && Arrays.binarySearch(filterIDNotList, currentId) >= 0));

            // With generateId the reported id is a running counter instead of cd_id, and lastId
            // follows it; getMolecule() uses the cd_id kept in lastCdId.
            lastCdId = currentId;
            if (generateId) {
                currentId = id;
                id++;
            }
            mdSet.setId(currentId);
            lastId = currentId;
            if (!generateDescriptor) {
                //read descriptors from properties table
                byte[][] data = new byte[descriptorCount][];

                //read all descriptor data from the given row of the result
                //set and store them in data array.
                int x = 0;
                for (x = 0; x < descriptorCount; x++) {
                    // Descriptor data starts at column 2, after CD_ID, in the order of mdNames.
                    data[x] = rs.getBytes(x + 2);
                }
                // now stuff all data into individual descriptors
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    md.fromData(data[i]);
                    //reset lastReadMolecule - so get molecule will read it
                    lastReadMolecule = null;
                }
            } else {
                //generate the descriptors
                Molecule mol;
                try {
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                    // A copy is kept, so descriptor generation on mol does not alter the molecule
                    // returned by getMolecule().
                    lastReadMolecule = mol.clone();
                } catch (MolFormatException e) {
                    e.printStackTrace();
                    throw new MDReaderException(e.getMessage());
                }
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    try {
                        md.generate(mol);
                    } catch (MDGeneratorException e) {
                        e.printStackTrace();
                        throw new MDReaderException(e.getMessage());
                    }
                }
            }
            // Without cloneResult the same MDSet instance is returned and overwritten by the
            // following call.
            return (cloneResult) ? (MDSet) mdSet.clone() : mdSet;
        } catch (SQLException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error", e);
            }
            throw new MDReaderException(e.getMessage(), e);
        }
    }

    /**
     * Opens a result set for the next batch of MySQL ids.
     * Returns false if all ids have been processed.
     */
    private boolean getNextRSForMySQL() throws SQLException {
        StringBuffer select = getSelect(true);
        if (!appendNextBatch(select)) {
            return false;
        }
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
        stmt = con.createStatement();
        rs = stmt.executeQuery(select.toString());
        return true;
    }

    /**
     * Advances mysqlPos as a side effect, so each call consumes the next batch; reset() sets it
     * back to 0 to replay from the first id.
     */
    private boolean appendNextBatch(StringBuffer select) {
        int max = mysql_id.size();
        if (mysqlPos == max) {
            return false;
        }
        if (generateDescriptor) {
            select.append(" WHERE ");
        } else {
            select.append(" AND ");
        }
        select.append(strucTableName + ".cd_id IN (");
        // Ids are sent in IN lists of at most MYSQL_BATCH_SIZE; for 1200 ids the batches are 500,
        // 500 and 200, and the call after the last returns false.
        int end = mysqlPos + MYSQL_BATCH_SIZE;
        if (end > max) {
            end = max;
        }
        while (mysqlPos < end) {
            select.append(mysql_id.get(mysqlPos) + ",");
            mysqlPos++;
        }
        // Drops the trailing comma left by the loop; at least one id is always appended because
        // mysqlPos is below max here.
        select.setLength(select.length() - 1);
        select.append(")");
        return true;
    }

    /**
     * return the last read molecule (result of the last call of next();
     * null otherwise
     */
    @Override
    public Molecule getMolecule() throws MDReaderException {
        // In static mode lastReadMolecule is null, so the structure is fetched from the table by
        // lastCdId.
        if (lastReadMolecule != null) {
            return lastReadMolecule;
        }
        if (lastCdId != -1) {
            return getMolecule(lastCdId);
        }
        return null;
    }

    public int getLastID() {
        return lastId;
    }

    private Molecule getMolecule(int id) throws MDReaderException {
        String sql;
        sql = "SELECT * FROM " + strucTableName + " WHERE cd_id=" + id;
        try {
            Statement stmt = con.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    if (rs.next()) {
                        Molecule mol = null;

                        try {
                            byte[] data = DatabaseTools.readBytes(rs, "cd_structure");
                            mol = MolImporter.importMol(data);

                            ResultSetMetaData rsmd = rs.getMetaData();
                            int columnCount = rsmd.getColumnCount();
                            for (int x = 0; x < columnCount; x++) {
                                String columnName = rsmd.getColumnName(x + 1);
                                columnName = columnName.toUpperCase();

                                // CD_ columns other than CD_ID, and binary columns, are not copied
                                // as molecule properties; all other non-null values are stored as
                                // strings under the upper-cased column name.
                                if (!columnName.startsWith("CD_")
                                        || columnName.equals("CD_ID")) {
                                    int cType = rsmd.getColumnType(x + 1);

                                    if ((cType == Types.LONGVARBINARY)
                                            || (cType == Types.VARBINARY)
                                            || (cType == Types.BINARY)
                                            || (cType == Types.BLOB)) {
                                        // binary columns are not stored as properties
                                    } else {
                                        Object co = rs.getObject(x + 1);
                                        if (co != null) {
                                            mol.setProperty(columnName, co.toString());
                                        }

                                    }
                                }
                            }
                            rs.close();
                            stmt.close();
                            return mol;
                        } catch (MolFormatException e) {
                            e.printStackTrace();
                            throw new MDReaderException(e.getMessage());
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
        // Reached when no row has the given cd_id.
        return null;
    }

    /**
     * close reader.
     */
    @Override
    public void close() throws MDReaderException {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

}
