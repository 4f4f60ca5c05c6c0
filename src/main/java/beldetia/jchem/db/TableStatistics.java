/*
 * Scans every row of a structure table and builds a text report of row and SMILES counts, average
 * plain and compressed SMILES lengths, Markush share, fingerprint settings and how dark the
 * chemical fingerprints are. getPrintableStats(ConnectionHandler, String) stores the handler and
 * name, resets all counters in init, picks a scan by database type (id ranges for MySQL, keyset
 * pages for HSQLDB, one full query otherwise) and formats the result. Each scan feeds rows to
 * addRow, which updates the shared counters, so the counters describe only the most recent call.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.util.ConnectionHandler;
import beldetia.util.NumberUtil;
import beldetia.util.SmilesCompressor;

import com.beldetia.util.BinaryDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A program element to display statistics for structure tables.
 * 
 */
public class TableStatistics
{
    /**
     * Set by each getPrintableStats call; tableName is later replaced with its schema-qualified
     * form in init.
     */
    private ConnectionHandler conh;
    Connection con;
    String tableName;
    String tableVersion;
    DatabaseProperties dbProp;
    int cfpColumnCount;
    int cfpBitLength;
    int fpColumnCount;
    int rdbms;
    SmilesCompressor smilesCompressor;

    private long smilesLengthSum;
    private int nullSmilesCount;
    private int rowCount;
    private int markushCount;
    private long compressedSmilesLengthSum;

    private int cfpBitsMax;
    private int cfpBitsMax_id;
    private int cfpBitsMin;
    private int cfpBitsMin_id;
    private long cfpBitsSum;
    private int[] cfpPercentageBuckets;
    /**
     * Passed on to the metadata and DatabaseProperties lookups to select which kind of table they
     * read.
     */
    private final boolean indexTable;
    /**
     * Number of equal-width darkness buckets, so each covers 10 percent of the chemical
     * fingerprint bits.
     */
    private static final int BUCKET_COUNT = 10;

    public TableStatistics(boolean indexTable) {
        this.indexTable = indexTable;
    }
    public TableStatistics() {
        this(false);
    }

    /**
     * Prints the same report that getPrintableStats builds to standard output.
     */
    public void collectStatisitcs(ConnectionHandler conh, String tableName)
            throws SQLException, PersistenceException
    {
        System.out.print(getPrintableStats(conh, tableName));
    }


    /**
     * Must run after conh and tableName are set. The metadata is built from the name as given,
     * before tableName is replaced by the schema-qualified name used in every later query and
     * property lookup.
     */
    private void init() throws SQLException, PersistenceException {

        con = conh.getConnection();
        SqlStructureCollectionMetaData metadata =
                new SqlStructureCollectionMetaData(conh, indexTable, tableName);
        dbProp = new DatabaseProperties(conh, indexTable);
        smilesCompressor = new SmilesCompressor();
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);

        cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(metadata.getNumberOfBits());
        // Counts whole int columns, so for example 16 chemical fingerprint columns give 512 bits,
        // the denominator for every darkness percentage.
        cfpBitLength = cfpColumnCount * 32;
        // The query reads the chemical columns first and then the structural key columns; only the
        // first cfpColumnCount of them are counted for darkness.
        fpColumnCount = cfpColumnCount + metadata.getNumberOfStructuralFPColumns();
        rdbms = DatabaseOptions.getDBMSType(con);

        smilesLengthSum = 0;
        nullSmilesCount = 0;
        rowCount = 0;
        markushCount = 0;
        tableVersion = dbProp.getTableProperty(tableName, "version");

        compressedSmilesLengthSum = 0L;
        cfpBitsMax = 0;
        cfpBitsMax_id = 0;
        // Starting at Integer.MAX_VALUE lets the first row set the minimum; on an empty table it
        // stays there.
        cfpBitsMin = Integer.MAX_VALUE;
        cfpBitsMin_id = 0;
        cfpBitsSum = 0L;

        cfpPercentageBuckets = new int[BUCKET_COUNT];
    }

    /**
     * Collects all statistics of the chosen structure table and
     * returns them as a printable String.
     *
     * @param conh the connection handler to the database
     * @param tableName the table name
     */
    public String getPrintableStats(ConnectionHandler conh, String tableName)
            throws SQLException, PersistenceException {

        this.conh = conh;
        this.tableName = tableName;

        init();

        if (rdbms == DatabaseOptions.MYSQL) {
            collectMySQL();
        } else if (rdbms == DatabaseOptions.HSQLDB) {
            collectHSQLDB();
        } else {
            collect();
        }

        return getPrintableStats();
    }

    /**
     * On an empty table the averages and percentages divide zero by zero, giving NaN, which the
     * int cast in the helpers turns into 0.0.
     */
    private String getPrintableStats() throws SQLException {

        StringWriter sw = new StringWriter();

        PrintWriter pwriter = new PrintWriter(sw);
        pwriter.println("\nStatistics for table: " + tableName);
        pwriter.println("--------------------");
        pwriter.println("Version: " + tableVersion);
        pwriter.println("Row count: " + rowCount);
        pwriter.println("NULL SMILES count: " + nullSmilesCount);
        int smilesCount = rowCount - nullSmilesCount;
        pwriter.println("Average SMILES length: " + getAverageString(smilesLengthSum, smilesCount));
        pwriter.println("Average compressed SMILES length: " + getAverageString(compressedSmilesLengthSum, smilesCount));
        pwriter.println("Markush structure count: " + markushCount + " (" + getPercentString(markushCount, rowCount) + "%)");
        //Fingerprint
        try {
            // Reopened with the schema-qualified name; a PersistenceException from it is rethrown
            // as an SQLException.
            SqlStructureCollectionMetaData metaData =
                    new SqlStructureCollectionMetaData(conh, indexTable, tableName);

            int numberOfBits = metaData.getNumberOfBits();
            int numberOfOnes = metaData.getNumberOfOnes();
            int numberOfEdges = metaData.getNumberOfEdges();

            pwriter.println("\nFingerprint settings:\n");
            pwriter.println(
                "Length (bits): "+numberOfBits+"\n" +
                "Pattern length: "+numberOfEdges+"\n" +
                "Bits set per pattern: "+numberOfOnes);

            pwriter.println();
            pwriter.println("Min. CFP darkness: " + getPercentString(cfpBitsMin,cfpBitLength)+"%" + "\t  cd_id: "+ cfpBitsMin_id);
            pwriter.println("Max. CFP darkness: " + getPercentString(cfpBitsMax,cfpBitLength)+"%" + "\t  cd_id: "+ cfpBitsMax_id);
            // The long cast keeps the total bit count from overflowing int, for example 1024 bits
            // times three million rows.
            pwriter.println("Avg. CFP darkness: " + getPercentString(cfpBitsSum, (long)cfpBitLength * rowCount)+"%");

            pwriter.println("\nChemical Fingerpint distribution:");
            pwriter.println("--------------------------------");
            int lowLimit, highLimit;
            for (int x = 0; x < BUCKET_COUNT; ++x) {
                // Integer arithmetic gives labels 0-10 for x = 0 up to 90-100 for x = 9.
                lowLimit = 100 * x / BUCKET_COUNT;
                highLimit = 100 * (x + 1) / BUCKET_COUNT;
                pwriter.println(lowLimit + "% - " + highLimit + "% : " + getPercentString(cfpPercentageBuckets[x], rowCount) + " %");
            }
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
        return sw.toString();
    }

    /**
     * Truncates rather than rounds to two decimals: 12.3456 becomes 1234.56, then 1234, then
     * 12.34.
     */
    private String getAverageString(long sum,long count) {
        double avg = (double)sum / (double)count;
        avg = (double)((int)(avg*100)) / 100;
        return ""+avg;
    }

    private String getPercentString(long count,long totalCount) {
        double percent = 100*(double)count / (double)totalCount;
        percent = (double)((int)(percent*100)) / 100;
        return ""+percent;
    }

    /**
     * Column 1 is cd_id, columns 2 to fpColumnCount+1 are the fingerprint ints, then SMILES and
     * flags follow, matching getQueryString. intFP is reused for every row, which works because
     * addRow only reads it.
     */
    private void collect() throws SQLException {
        Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            String qstring = getQueryString(true);
            ResultSet rs = stmt.executeQuery(qstring);
            try {
                int[] intFP = new int[fpColumnCount];
                while (rs.next()) {
                    int cd_id = rs.getInt(1);
                    for (int i = 0; i < fpColumnCount; i++)
                        intFP[i] = rs.getInt(i + 2);
                    String smiles = rs.getString(fpColumnCount + 2);
                    String flags = rs.getString(fpColumnCount + 3);
                    addRow(cd_id, smiles, intFP, flags);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Reads the lowest and highest cd_id, then queries half-open windows of 1000 ids: with ids 1
     * to 2500 the windows are [1,1001), [1001,2001) and [2001,3001). Gaps in the ids only make
     * some windows empty. The returned status is always 0.
     */
    private int collectMySQL() throws SQLException {
        int status = 0;
        int blockSize = 1000;
        int minid = -1;
        int maxid = -1;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM " + tableName);
            try {
                if (rs.next()) {
                    // MIN over an empty table yields SQL NULL, which getInt reads as 0, so an
                    // empty table costs a single empty window.
                    minid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get lowest CD_ID");
                }
            } finally {
                rs.close();
            }
            rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM " + tableName);
            try {
                if (rs.next()) {
                    maxid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get highest CD_ID");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }

        int current_id = minid;
        String qstring = getQueryString(true);
        qstring += " WHERE CD_ID>=? AND CD_ID<?";

        PreparedStatement pstmt = con.prepareStatement(qstring);
        try {
            DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);

            int[] intFP = new int[fpColumnCount];
            while (current_id <= maxid) {
                pstmt.setInt(1, current_id);
                pstmt.setInt(2, current_id + blockSize);

                ResultSet rs = pstmt.executeQuery();
                try {
                    while (rs.next()) {
                        int cd_id = rs.getInt(1);
                        for (int i = 0; i < fpColumnCount; i++)
                            intFP[i] = rs.getInt(i + 2);
                        String smiles = rs.getString(fpColumnCount + 2);
                        String flags = rs.getString(fpColumnCount + 3);
                        addRow(cd_id, smiles, intFP, flags);
                    }
                } finally {
                    rs.close();
                }
                
                current_id += blockSize;
            }
        } finally {
            pstmt.close();
        }
        return status;
    }

    private synchronized int collectHSQLDB() throws SQLException {
        int status = 0;
        int blockSize = 1024; //HSQLDB specific!
        int cd_id = 0;
        int maxId = 0;

        // Each page takes at most 1024 rows with cd_id above the largest id seen so far, in id
        // order.
        PreparedStatement pstmt = con.prepareStatement(getQueryString(true) + " WHERE cd_id>? ORDER BY cd_id");
        try {
            DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
            pstmt.setMaxRows(blockSize);

            int[] intFP = new int[fpColumnCount];
            boolean success = false;
            // With ids 1 to 2000 the pages are 1-1024 and 1025-2000, and a third, empty page ends
            // the loop.
            do {
                pstmt.setInt(1, maxId);

                ResultSet rs = pstmt.executeQuery();
                try {
                    success = false;
                    while (rs.next()) {
                        success = true;
                        cd_id = rs.getInt(1);
                        if (cd_id > maxId)
                            maxId = cd_id;
                        for (int i = 0; i < fpColumnCount; i++)
                            intFP[i] = rs.getInt(i + 2);
                        String smiles = rs.getString(fpColumnCount + 2);
                        String flags = rs.getString(fpColumnCount + 3);
                        addRow(cd_id, smiles, intFP, flags);
                    }
                } finally {
                    rs.close();
                }
            } while (success);
        } finally {
            pstmt.close();
        }
        return status;
    }


    /**
     * Adds one row to the running totals; a null SMILES counts only towards nullSmilesCount, so
     * the SMILES averages are taken over non-null rows.
     */
    private void addRow(int cd_id,String smiles,int[] intFP,String flags) {

        rowCount++;

        byte[] bytes = null;
        if (smiles != null) {
            smilesLengthSum += smiles.length();
            bytes = ByteArrayConverterUtil.convertToByteArray(smiles);
            bytes = smilesCompressor.compress(bytes);
            compressedSmilesLengthSum += bytes.length;
        } else {
            nullSmilesCount++;
        }

        // chemical fingerprint darkness

        int cfpBitCount = getBitCount(intFP, 0, cfpColumnCount);
            cfpBitsSum += cfpBitCount;

        // Maps the bit count to a bucket: with 1024 bits, 150 set gives ceil(1.46) = 2, index 1
        // (10-20%); a full fingerprint gives 10, index 9.
        int idx = (int) Math.ceil(((double) (BUCKET_COUNT * cfpBitCount) / cfpBitLength));
        // Zero set bits would give index -1, so such rows are moved into the first bucket.
        if (idx == 0)
            idx = 1; //for x = 0
        cfpPercentageBuckets[idx-1]++;

        // Strict comparisons keep the first cd_id that reached each extreme when later rows tie.
        if (cfpBitCount > cfpBitsMax) {
            cfpBitsMax = cfpBitCount;
            cfpBitsMax_id = cd_id;
        }

        if (cfpBitCount < cfpBitsMin) {
            cfpBitsMin = cfpBitCount;
            cfpBitsMin_id = cd_id;
        }
        // A row counts as Markush when its flags string contains the letter m.
        boolean isMarkush = flags != null && flags.indexOf('m') != -1;
        if (isMarkush)
            markushCount++;
    }

    /**
     * Sums set bits over columns from start up to end, excluding end.
     */
    private int getBitCount(int[] intFP,int start,int end) {
        int count = 0;
        for (int x=start;x<end;x++)
            count += getBitCount(intFP[x]);
        return count;
    }



    /**
     * Counts the true entries of the array NumberUtil.intToBooleanArray returns for the value.
     */
    private int getBitCount(int i) {

        boolean[] bits = NumberUtil.intToBooleanArray(i);
        int count = 0;
        for (int x=0;x<bits.length;x++) {
            if (bits[x])
                count++;
        }
        return count;
    }


    /**
     * Fingerprint columns are named cd_fp1 to cd_fpN, one-based, for the fpColumnCount columns.
     * The string ends with the table name so callers can append a WHERE clause.
     */
    private String getQueryString(boolean idNeeded) {

        StringBuffer sb = new StringBuffer("SELECT ");
        if (idNeeded) {
            sb.append("cd_id");
            sb.append(",");
        }
        for (int i = 0; i < fpColumnCount; i++) {
            sb.append("cd_fp");
            sb.append(i + 1);
            sb.append(",");
        }
        sb.append("cd_smiles");
        sb.append(",");
        sb.append("cd_flags");
        sb.append(" FROM ");
        sb.append(tableName);
        return sb.toString();

    }

}
