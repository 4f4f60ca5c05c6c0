package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.structurerecord.ChemJepCacheMolContext;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.version.VersionInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Regenerates the chemical terms columns of a table.
 */
public class CTColumnRegenerator implements TableTypeConstants {

    private static final Logger logger = Logger.getLogger(CTColumnRegenerator.class.
            getName());
    /**
     * Default thread number.
     */
    private static final int DEFAULT_THREADS = 2;
    /**
     * The table to regenerate.
     */
    private String tableName = null;
    /**
     * The structure table if the table to regenerate is an index table.
     */
    private String origStructTableName;
    /**
     * The name of the col which holds structures in the cartridge tables.
     */
    private String structColName;
    /**
     * Set to true if the processed table is an index table.
     */
    private boolean indexTable;
    /**
     * Type of the table's content. Contains one of the TT_** constants which
     * are defined in TableTypeConstants interface.
     * @see TableTypeConstants
     */
    private int tableType = 0;
    /**
     * The names of the column to regenerate.
     */
    private String[] ctColumns;
    /**
     * The chem terms of the column to regenerate.
     */
    private String[] expressions;
    /**
     * The number of calculated term columns to regenerate.
     */
    private int colCount = 0;
    /**
     * ProgressWriter for progress info and logging.
     */
    private ProgressWriter pw;
    /**
     * The current database connection holder.
     */
    private ConnectionHandler ch;
    /**
     * The number of regeneration threads.
     */
    private int threadCount = DEFAULT_THREADS;
    /**
     * The statement to read the molecules.
     */
    private PreparedStatement readerStmt;
    /**
     * The object for updating the calculated term columns.
     */
    private CTColumnsUpdater columnsUpdater;
    /**
     * Counter used for progress info.
     */
    private volatile int counter = 0;
    /**
     * The values of cd_id column as an array.
     */
    private IntVector idList;
    /**
     * Pointer for the current position in idList
     */
    private volatile int pos;
    /**
     * Mode of the regeneration:<br>
     *    - 0: regenerating the whole table<br>
     *    - 1: regenerating a stripe of the table into a temporary table
     *      and marking it as pre-calculated<br>
     *    - 2: regenerating only the rows marked as not pre-calculated.
     */
    private int regenMode = 0;
    /**
     * Indicates whether an error occurred.
     */
    private AtomicBoolean wasError = new AtomicBoolean();

    /**
     * Class with information of a molecule's data usde by regeneration threads.
     */
    private class MolData {

        /**
         * -1 is never stored here, because getNextID uses -1 to mean that no ids are left.
         */
        public int id = 0;
        public byte[] molString = null;
    }

    /**
     * Returns a MolData object containing the molfile data and id for the next unprocessed
     * molecule.
     * @return the MolData object.
     */
    private synchronized MolData getNextMolData() throws SQLException {
        MolData result = null;
        int id = -1;
        // Ids whose row returns no structure are skipped, and the loop reads on until a structure
        // is found, the list runs out or the progress writer is cancelled.
        while (!pw.isCanceled() && (id = getNextID()) != -1) {
            byte[] molfile = null;
            readerStmt.setInt(1, id);
            ResultSet rs = readerStmt.executeQuery();
            try {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            } finally {
                rs.close();
            }
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the next available ID value if any. Otherwise returns -1
     * @return next available ID.
     */
    private synchronized int getNextID() {
        if (pos >= idList.size()) {
            return -1;
        }
        return idList.get(pos++);
    }

    /**
     * Updates row.
     * @param md the MolData object containing the ID and the molfile string.
     * @param values the new value of the calculated term columns as object array.
     */
    private void updateRow(MolData md, Object[] values) throws SQLException {
        columnsUpdater.updateRow(md.id, values);
        // Commits after every row whose id is a multiple of 100.
        if (md.id % 100 == 0) {
            commit();
        }
    }

    /**
     * Commits the current transactioin.
     */
    private synchronized void commit() throws SQLException {
        ch.getConnection().commit();
    }

    /**
     * enclosed class for the molecule regeneration threads.
     */
    private class RegenThread extends Thread {
    	private final QueryTargetStandardizer qtStandardizer;

        /**
         * Stores any exception thrown from run() to provide its information
         * to the parent object.
         */
        public Throwable error = null;

        /**
         * Indicates that the thread is running.
         */
        public volatile boolean isRunning = false;

        /**
         * Create a new thread instance.
         */
        public RegenThread(QueryTargetStandardizer qtStandardizer) {
			this.qtStandardizer = qtStandardizer;
		}

        /**
         * The main code of the thread. In the loop the next MolData object
         * is retrieved, the molecule is created and its value is calculated
         * according to the chemical terms. Finally the appropriate row is
         * updated.
         */
        @Override
        public void run() {
            try {
                MolContext molContext = new MolContext();
                MolData md = null;

                if (regenMode == 1) {
                    DatabaseProperties dbProps = new DatabaseProperties(ch, false);

                    // For this DBMS type, explicit identity values can be written into the
                    // temporary table only after IDENTITY_INSERT is switched on for this
                    // connection.
                    if (dbProps.dbmsType == DatabaseOptions.MSSQLSERVER) {

                        Statement stmt = ch.getConnection().createStatement();

                        try {
                            String sql = "SET IDENTITY_INSERT " + PreRegeneration.getTempTableName(tableName) + " ON";
                            stmt.execute(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }

                while ((md = getNextMolData()) != null) {
                    try {
                        // If a term fails, its slot stays null and the row is still updated with
                        // the values that did succeed.
                        Object[] values = new Object[colCount];

                        Molecule mol = new MolHandler(md.molString).getMolecule();
                        qtStandardizer.standardizeTarget(mol);
                        molContext.setMolecule(mol);
                        for (int x = 0; x < colCount; x++) {
                            try {
                                String expression = expressions[x];
                                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));
                                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                            } catch (Throwable e) {
                                String msg = "Error at molecule with cd_id: " + md.id;
                                pw.log(0, msg, e);
                                wasError.set(true);
                            }
                        }
                        updateRow(md, values);
                    } catch (Throwable e) {
                        String msg = "Error at molecule with cd_id: " + md.id;
                        pw.log(0, msg, e);
                        wasError.set(true);
                    }
                    // Counter is incremented under the pw lock because ++ on a volatile field is
                    // not atomic.
                    synchronized (pw) {
                        counter++;
                    }
                }
            } catch (Throwable e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Last pos=" + pos, e);
                }
                error = e;
                wasError.set(true);
            } finally {
                try {
                    // Each thread commits its remaining rows when it finishes; if that fails it
                    // rolls back and keeps the first error it saw.
                    ch.getConnection().commit();
                } catch (SQLException e) {
                    try {
                        ch.getConnection().rollback();
                    } catch (SQLException sqlex) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "error while rolling back", sqlex);
                        }
                    }
                    wasError.set(true);
                    if (error == null) {
                        error = e;
                    }
                } finally {
                    // Cleared last, so the waiting loop sees the thread as finished only after
                    // error has been set.
                    isRunning = false;
                }
            }
        }
    }

    /**
     * Constructs a CTColumnRegenerator
     *
     * @param ConnectionHandler ch: the current database connection holder
     * @param tableName String: the name of the table whose molecule descriptor
     * stripes have to be regenerated
     * @param descriptors String[]: the names of the columns to regenerate the calculated value
     * @param pw ProgressWriter: ProgressWriter instance for progress information and logging
     * @param threadCount int: the number of regeneration threads
     * @throws SQLException thrown by getConnection
     * @throws RecalculationException
     */
    public CTColumnRegenerator(ConnectionHandler ch,
            String tableName,
            String[] descriptors,
            ProgressWriter pw,
            int threadCount) throws SQLException, RecalculationException {

        try {
            // Defaults to the processor count; a positive threadCount argument overrides this
            // below.
            this.threadCount = Runtime.getRuntime().availableProcessors();

        } catch (NoSuchMethodError e) {
        }
        // The table must already be upgraded, otherwise the constructor refuses it.
        if (new Updater(ch).isUpdateNeededForTable(tableName)) {
            throw new RecalculationException("Table '" + tableName + "' needs an "
					+ "important structural change in the database. "
					+ "Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
        }
        this.tableName = tableName;
        this.ctColumns = descriptors;
        this.pw = pw;
        if (threadCount > 0) {
            this.threadCount = threadCount;
        }
        this.ch = ch;
    }

    /**
     * Constructs a CTColumnRegenerator.
     *
     * @param ConnectionHandler ch: the current database connection holder
     * @param tableName String: the name of the table whose molecule descriptor
     * stripes have to be regenerated
     * @param descriptors String[]: the names of the columns to regenerate the calculated value
     * @param pw ProgressWriter: ProgressWriter instance for progress information and logging
     * @param threadCount int: the number of regeneration threads
     * @param int regenMode: defines if the table should be regenerated as a
     * table with "pre_calculated" column or regenerate the whole table
     *
     * @throws SQLException thrown by getConnection
     * @throws RecalculationException
     */
    public CTColumnRegenerator(ConnectionHandler ch,
            String tableName,
            String[] descriptors,
            ProgressWriter pw,
            int threadCount,
            int regenerationMode) throws SQLException, RecalculationException {
        this(ch, tableName, descriptors, pw, threadCount);
        regenMode = regenerationMode;
    }

    /**
     * Constructor
     *
     * @param ConnectionHandler ch: the current database connection holder
     * @param tableName String: the name of the table whose molecule descriptor
     * stripes have to be regenerated
     * @param descriptors String[]: the names of the columns to regenerate the calculated value
     * @param pw ProgressWriter: ProgressWriter instance for progress information and logging
     * @param threadCount int: the number of regeneration threads
     * @param origStructTableName the name of the original table if
     * the index table is regenerated
     * @param structColName the name of the structure column in the
     * cartridge table
     * @throws SQLException thrown by getConnection
     * @throws RecalculationException
     */
    public CTColumnRegenerator(ConnectionHandler ch,
            String tableName,
            String[] descriptors,
            ProgressWriter pw,
            int threadCount,
            String origStructTableName,
            String structColName) throws SQLException, RecalculationException {
        this(ch, tableName, descriptors, pw, threadCount);
        this.origStructTableName = origStructTableName;
        this.structColName = structColName;
        indexTable = true;
    }

    /**
     * Regenerates the descriptor columns.
     *
     * @throws SQLException
     */
    public void run() throws SQLException {

        DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        // Mode 1 rebuilds the temporary table from scratch. A failed removal is ignored because
        // the table may not exist yet.
        if (regenMode == 1) {
            PreRegeneration pr = new PreRegeneration(ch);
            try {
                pr.removeTempTable(tableName);
            } catch (Exception e) {
                // Ignored, e.g. when no temporary table exists.
            }
            pr.createTempTable(tableName, 1);

            // Resetting pre-calculated values.
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }
        wasError.set(false);

        // The later queries and property updates use the schema-qualified name.
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(), this.tableName);

        tableType = dbProps.getTableType(tableName);
        colCount = ctColumns.length;
        expressions = new String[colCount];
        for (int x = 0; x < colCount; x++) {
            expressions[x] = dbProps.getChemTermForColumn(tableName, ctColumns[x]);
            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for " + ctColumns[x]);
            }
        }

        if (pw != null) {
            int rowCount = DBUtil.getRowCount(ch.getConnection(), tableName);
            pw.setMaximum(rowCount);
        } else {
            // Without a caller-supplied writer, a local writer is created so progress and
            // cancellation calls need no null checks.
            pw = new ProgressWriter("", 0L, 1L);
        }

        readIDValues();
        Standardizer standardizer = TableInfo.getStandardizer(ch, tableName, indexTable);
        createStatements();

        try {
            boolean origAutoCommitValue = ch.getConnection().getAutoCommit();
            // Autocommit is switched off so the periodic and final commits decide what becomes
            // visible; it is turned back on only if it was on before.
            ch.getConnection().setAutoCommit(false);

            try {
                createRunRegenThreads(standardizer);
            } finally {
                if (origAutoCommitValue) {
                    ch.getConnection().setAutoCommit(true);
                }
            }
        } finally {
            try {
                // In mode 2 the version properties are updated in finally, so they are written
                // even when the threads failed.
                if (regenMode == 2) {
                    dbProps.setTableProperty(tableName, "version",
                                             RegenerationChecker.deduceTableVersion(tableName, dbProps).toString());
                    dbProps.setTableProperty(tableName,
                            "JChemVersion",
                            VersionInfo.getVersion());
                    TableInfo.resetTableValidityTimestamp(dbProps, tableName);
                } else if (regenMode == 1) {
                    dbProps.setTableProperty(tableName, "preregen.status", "1");
                }
            } finally {
                if (readerStmt != null) {
                    readerStmt.close();
                }
            }
        }
    }

    /**
     * Creates the prepared statement reading the structures and the
     * updater of the calculated term columns.
     * @throws SQLException
     */
    private void createStatements() throws SQLException {
        if (indexTable) {
            // For index tables the structure is read from the original table, joined on ROWID =
            // rid.
            String sql =
                    "SELECT " + origStructTableName + "." + structColName
                    + " FROM " + origStructTableName + ", " + tableName
                    + " where " + origStructTableName + ".ROWID = "
                    + tableName + ".rid AND " + tableName + ".cd_id = ?";
            readerStmt = ch.getConnection().prepareStatement(sql);
        } else {
            String fieldName = "cd_structure";
            String sql =
                    "SELECT " + fieldName + " FROM " + tableName
                    + " where cd_id = ?";
            readerStmt = ch.getConnection().prepareStatement(sql);
        }
        try {
            columnsUpdater = new CTColumnsUpdater(ch, tableName, ctColumns, regenMode);
        } catch (Throwable e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error while creating column updater", e);
            }
            readerStmt.close();
            readerStmt = null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes the regeneration with multiple threads.
     *
     * @param standardizer the Standardizer object for standardization
     *   of the molecules whose molecular descriptors are calculated.
     */
    private void createRunRegenThreads(Standardizer standardizer) {
        QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder()
        		.tableType(StructureCollectionType.fromTableTypeConstant(tableType)).targetStandardizer(standardizer).create();
        //creates RegenThreads
        RegenThread[] regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++) {
        	regenThreads[x] = new RegenThread(qtStandardizer);
        	// Each thread gets its own standardizer, copied from the previous one, because the
        	// standardizer is not shared between threads.
        	qtStandardizer = new QueryTargetStandardizer(qtStandardizer);
        }
        //runs the threads
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }
        //waiting for the threads
        Throwable firstError = null;
        String notePrefix = "Molecule count: ";
        while (true) {
            //checking the progress
            boolean finished = true;
            // The loop stops at the first running thread, so errors are collected only once every
            // thread has finished.
            for (int x = 0; x < threadCount; x++) {
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }
                if (regenThreads[x].error != null) {
                    if (firstError == null) {
                        firstError = regenThreads[x].error;
                    }
                }
            }
            // Any thread error is rethrown as a RuntimeException before the metadata is touched.
            // After a cancel the metadata is left unchanged.
            if (finished) { //regeneration completed or cancelled
                if (firstError != null) {
                    throw new RuntimeException(firstError);
                }
                if (!pw.isCanceled()) {
                    try {
                        DatabaseProperties dbProp = new DatabaseProperties(ch, indexTable);
                        updatePropertiesAfterRegen(dbProp, tableName);
                        TableInfo.resetTableValidityTimestamp(dbProp, tableName);
                    } catch (SQLException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Error while updating metadata", e);
                        }
                    }
                }
                return;
            }
            try {
                //progress info for the command line
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                // Progress is polled every 100 ms. An interrupt is only logged and the wait goes
                // on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Interrupted in sleep", e);
                }
            }
        }
    }

    /**
     * Reads the cd_id values from the table into an in-memory array.
     */
    private void readIDValues() throws SQLException {
        String sql = "SELECT cd_id FROM " + tableName;
        if (regenMode == 2) {
            // Mode 2 handles only the rows that were not already pre-calculated.
            sql += " WHERE cd_pre_calculated = 0";
        }
        ResultSet rs = null;
        Statement stmt = ch.getConnection().createStatement();
        try {
            rs = stmt.executeQuery(sql);
            // All ids are read into memory up front, so rows inserted during the run are not
            // processed.
            idList = new IntVector();
            while (rs.next()) {
                idList.add(rs.getInt(1));
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Updates the table properties after regeneration. Properties updated here are:<ul>
     *   <li> Updates the JChemVersion table property. </li>
     *   <li> Updates the ctVersion table property. </li>
     * </ul>
     * @param dbProp
     * @param tableName
     * @throws SQLException
     */
    static void updatePropertiesAfterRegen(DatabaseProperties dbProp,
            String tableName) throws SQLException {
        dbProp.setTableProperty(
                tableName,
                "JChemVersion",
                VersionInfo.getVersion());

        dbProp.setTableProperty(
        		tableName,
                "ctVersion",
        		RegenerationChecker.deduceTableVersion(tableName, dbProp, 1).toString()
        );
    }
        
    /**
     * Indicates whether an error occurred.
     * @return <code>true</code> if an error occurred otherwise <code>false</code>
     */
    public boolean isWasError() {
        return wasError.get();
    }
 }
