package beldetia.jchem.db;

import beldetia.jchem.db.regen.RegenerationException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.version.VersionInfo;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Regenerates all the recalculatable values in a JChemSE structure table.
 *
 */
public class Regenerator {

    // A distinct instance, compared by identity, so a real cd_id of 0 is not taken for it
    private static final Integer POISON_ID = new Integer(0);

    private String tableName = null;
    private String tempTableName = null;
    private boolean changeStandardization = false;
    private String standardizerConfig = null;
    private Map<String, String> chemTermColCfg = null;
    private Boolean tautomerDuplicateFiltering = null;
    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private DataSource dataSource;
    private ConnectionHandler[] connections = null;
    private RegenThread[] regenThreads = null;
    private static final int MAX_AUTO_THREADS = 8;
    private static final int DEFAULT_THREADS = 2;
    private int threadCount = DEFAULT_THREADS;
    private PreparedStatement readerStatement = null;
    private volatile int counter = 0;
    private static final int COMMIT_INTERVAL = 1000;
    private boolean autoCommit = false;
    private boolean chemTermCalcNeeded = true;
    private int regenMode = 0;
    private boolean wasError = false;
    private static final Log log = LogFactory.getLog(Regenerator.class);


    /**
     * Worker that takes cd_id values from the shared queue, rereads each structure and rewrites
     * its derived columns through its own UpdateHandler and connection. It ends on a poison id,
     * when canRun is cleared, or on the first error that escapes process().
     */
    private class RegenThread extends Thread {
        private final BlockingQueue<Integer> inputIds;
        public RegenThread(final ConnectionHandler ch, final BlockingQueue<Integer> inputIds){
            this.ch = ch;
            this.inputIds = inputIds;
        }
        private ConnectionHandler ch = null;
        private UpdateHandler uh = null;
        private int processed = 0;

        /**
         * Cleared by the worker itself when it ends. The polling loop in run() only reads
         * isRunning, which is set before start() and cleared in the finally block.
         */
        public volatile boolean canRun = true;
        public volatile boolean isRunning = false;

        @Override
        public void run() {
            try {
                // A temp table name is passed only in pre-regeneration mode, so results go to the
                // temp table instead of the structure table in that mode.
                this.uh = new UpdateHandler(this.ch, 0, tableName,
                        "",
                        tempTableName, // This is null for non-pre-calculation mode
                        null,
                        null, true);
                uh.setChemTermCalc(chemTermCalcNeeded);

                // Both NULL and empty structures are accepted
                uh.setEmptyStructuresAllowed(true);

                // Chemical terms errors do not stop the regeneration
                uh.setIgnoreChemicalTermsExceptions(true);

                // We will explicitly write pre_calculated ID s
                if(tempTableName!=null) {
                    // SET IDENTITY_INSERT lets explicit values be written into an identity column.
                    // It holds per connection, so every worker switches it on for its own
                    // connection.
                    DatabaseProperties prop = new DatabaseProperties(ch, false);
                    if(prop.dbmsType == DatabaseOptions.MSSQLSERVER) {
                        Statement st = ch.getConnection().createStatement();
                        String sql;
                        try {
                            sql = "SET IDENTITY_INSERT "+tempTableName+" ON";
                            st.execute(sql);
                        }
                        finally {
                           st.close();
                        }
                    }
                }

                // stops the thread when the first processed id comes again
                int firstId = -1;

                while(this.canRun) {
                    // Blocks until an id or a poison id is queued. An interrupt from
                    // interruptRegenThreads() lands here and ends the worker through the catch
                    // below.
                    Integer nextId = inputIds.take();
                    // the poison id marks the end of the queue
                    if (nextId == POISON_ID){
                        // no more work here so we close
                        break;
                    }

                    // Passes through the synchronized reader, since all workers share one prepared
                    // statement.
                    MolData md = getNextMolData(nextId);
                    // No data comes back for a row that no longer exists or after cancellation.
                    if (md == null) {
                        continue;
                    }
                    // Remembers the first id handled. Seeing that id again ends this worker.
                    if (firstId == -1) {
                        firstId = md.id;
                    }
                    else if (md.id == firstId) {
                        break;
                    }
                    this.process(md);
                }

                // We stopped writing explicit pre-calculated IDs in this thread
                if(tempTableName!=null) {
                    // Switches explicit identity writing off again on this connection once the
                    // loop is done.
                    DatabaseProperties prop = new DatabaseProperties(ch, false);
                    if(prop.dbmsType == DatabaseOptions.MSSQLSERVER) {
                        Statement st = ch.getConnection().createStatement();
                        String sql;
                        try {
                            sql = "SET IDENTITY_INSERT "+tempTableName+" OFF";
                            st.execute(sql);
                        }
                        finally {
                           st.close();
                        }
                    }
                }
            }
            catch (Throwable e){
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
                wasError = true;
            }
            finally {
                // Runs even after a failure, so the rows processed since the last periodic commit
                // are still committed when autocommit is off.
                try {
                    if(this.uh!=null) {
                        this.uh.close();
                    }
                    if(!autoCommit){
                        this.ch.getConnection().commit();
                    }
                }
                catch (SQLException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e);
                    }
                }
                // Clearing isRunning lets the polling loop in run() see this worker as finished.
                this.canRun = false;
                this.isRunning = false;
            }
        }




        /**
         * Writes one molecule. Errors are logged per cd_id and flagged, and the worker moves on to
         * the next id.
         */
        private void process(final MolData md){
            try {
                uh.setSetChiralFlag(md.chiralFlag);
                uh.setID(md.id);
                uh.setStructure(md.molString);
                uh.execute();
                // Post-increment, so the first row and then every 1000th row commit. With
                // processed at 0, 1000 and 2000 the remainder is 0.
                boolean is_commit_needed = ((this.processed++)%COMMIT_INTERVAL == 0);
                // For DBMS type 8 every row is committed on its own.
                is_commit_needed |= (DatabaseOptions.getDBMSType(this.ch.getConnection()) == DatabaseOptions.HSQLDB);
                if(!autoCommit && is_commit_needed){
                    this.ch.getConnection().commit();
                }
            }
            catch (Throwable e) {
                String message = "Error at molecule with cd_id: " + md.id;
                pw.log(0,message,e);
                wasError = true;
            }
            // counter is only increased while holding the pw lock, because volatile alone does not
            // make ++ atomic across workers.
            synchronized (pw) {
                counter++;
            }
        }
    } // end of inner class RegenThread


    /**
     * One structure row as read for regeneration: cd_id, raw structure bytes and whether cd_flags
     * marks it chiral.
     */
    private class MolData {
        public int id = 0;
        public byte[] molString = null;
        public boolean chiralFlag = false;
    }

    /**
     * Reads the structure and cd_flags fields for the record with the given
     * primary key <code>cdId</code>. The structure may be null.
     *
     * <p>Returns null if the progress writer has been canceled or the record does not exist.
     *
     * @throws SQLException in case of an SQL problem
     */
    private synchronized MolData getNextMolData(final int cdId)
        throws SQLException{

        MolData result = null;

        // A missing row gives no data. A row with a null structure is returned with a null
        // structure.
        while(!pw.isCanceled()) {
            byte[] molfile = null;
            boolean chiralFlag = false;
            boolean found = false;

            readerStatement.setInt(1, cdId);
            ResultSet rs = readerStatement.executeQuery();
            try {
                if (rs.next()) {
                    found = true;
                    molfile = DatabaseTools.readBytes(rs, 1);
                    String flags = rs.getString(2);
                    // A 'c' anywhere in cd_flags marks the structure as chiral. A null flags value
                    // means not chiral.
                    if (flags != null && flags.indexOf('c') != -1) {
                        chiralFlag = true;
                    }
                }
            } finally {
                rs.close();
            }

            if(found) {
                result = new MolData();
                result.molString = molfile;
                result.chiralFlag = chiralFlag;
                result.id = cdId;
                return result;
            }
            return null;
        }

        // when we came to here, only cancelation can be blamed
        return result;
    }

    /**
     * Constructor that creates a Regenerator.
     * 
     * @param ch the ConnectionHandler
     * @param tableName the name of the table
     * @param changeStandardization if true, a new standardization configuration string
     *                              is given
     * @param standardizerConfig the new standardization configuration string. Must
     *                           be null if changeStandardization is false.
     * @param chemTermColCfg configuration of chemical terms columns
     * @param tautomerDuplicateFiltering if true, tautomer duplicate filtering
     *                           is turned on on for the table. If false,
     *                           tautomer duplicate filtering is turned
     *                           off. If null, it is ignored.
     * @param pw the ProgressWriter, if any
     * @param threadCount If greater than 0, a particular number of
     *                          threads are used. If less or equals 0,
     *                          automatic number of threads are used.
     * @param chemTermCalcNeeded true if recalculation of chemical terms is needed
     * @param regenerationMode the regeneration mode
     * @throws SQLException in case of an SQL problem
     * @throws RecalculationException when recalculation is not possible
     */
    public Regenerator (final ConnectionHandler ch,
                            final String tableName,
                            final boolean changeStandardization,
                            final String standardizerConfig,
                            final Map<String, String> chemTermColCfg,
                            final Boolean tautomerDuplicateFiltering,
                            final ProgressWriter pw,
                            int threadCount,
                            final boolean chemTermCalcNeeded,
                            final int regenerationMode)
        throws SQLException, RecalculationException {

        try {
            // The processor count is the automatic thread count, capped at MAX_AUTO_THREADS. If
            // the call is not available, DEFAULT_THREADS stays. A positive threadCount argument
            // replaces it later in init().
            this.threadCount = Runtime.getRuntime().availableProcessors();
        }
        catch (NoSuchMethodError error) {}

        if (this.threadCount > MAX_AUTO_THREADS) {
            this.threadCount = MAX_AUTO_THREADS;
        }
        // A connection that can not be copied allows only one thread
        if (!ch.isCopyable()) {
            // This assigns the parameter, which init() then uses, so a non-copyable handler always
            // gets one worker. For example, with 4 requested the result is 1.
            threadCount = 1;
        }

        DataSource dataSource = createLocalDataSourceAdapter(ch);
        init(ch, dataSource, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
             tautomerDuplicateFiltering, pw, threadCount, chemTermCalcNeeded, regenerationMode);
    }

    // Data source that provides connections based on the given ConnectionHandler
    private DataSource createLocalDataSourceAdapter(final ConnectionHandler connectionHandler) throws SQLException {
        // Only getConnection() is supported. Every other DataSource method throws
        // UnsupportedOperationException.
        return new DataSource() {
            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLoginTimeout(int seconds) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLogWriter(PrintWriter out) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getLoginTimeout() throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Logger getParentLogger() throws SQLFeatureNotSupportedException {
                throw new UnsupportedOperationException();
            }

            @Override
            public PrintWriter getLogWriter() throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Connection getConnection(final String username, final String password) throws SQLException {
                throw new UnsupportedOperationException();

            }

            @Override
            public Connection getConnection() throws SQLException {
                if (connectionHandler.isCopyable()) {
                    // A copyable handler gives each call a fresh connection. With autocommit off,
                    // that connection gets autocommit off too, matching the main connection, which
                    // is read in run() before this is called.
                    ConnectionHandler localCh = new ConnectionHandler(connectionHandler);
                    try {
                        localCh.connectToDatabase();
                        if (!autoCommit) {
                            localCh.getConnection().setAutoCommit(false);
                        }
                        Connection connection = localCh.getConnection();
                        // Detaches the connection from the temporary handler, so ownership passes
                        // to the caller.
                        localCh.setConnection(null);
                        return connection;
                    }
                    catch (Exception e) {
                        throw new SQLException(e);
                    }
                } else {
                    // A non-copyable handler hands out its single shared connection, but only if
                    // its autocommit mode matches the one the regeneration uses.
                    if (autoCommit == ch.getConnection().getAutoCommit()) {
                        return connectionHandler.getConnection();
                    } else {
                        throw new SQLException("Connection needed for regeneration with autocommit " + autoCommit);
                    }
                }
            }
        };
    }

    /**
     * Creates a Regenerator with a user-specified datasource and connectionhandler.
     * The specified datasource needs to provide the same autocommit setting as the
     * specified connectionhandler.
     *
     * @param ch the ConnectionHandler
     * @param dataSource the DataSource
     * @param tableName the name of the table
     * @param changeStandardization if true, a new standardization configuration string
     *                              is given
     * @param standardizerConfig the new standardization configuration string. Must
     *                           be null if changeStandardization is false.
     * @param chemTermColCfg configuration of chemical terms columns
     * @param tautomerDuplicateFiltering if true, tautomer duplicate filtering
     *                           is turned on on for the table. If false,
     *                           tautomer duplicate filtering is turned
     *                           off. If null, it is ignored.
     * @param pw the ProgressWriter, if any
     * @param threadCount If greater than 0, a particular number of
     *                          threads are used. If less or equals 0,
     *                          automatic number of threads are used.
     * @param chemTermCalcNeeded true if recalculation of chemical terms is needed
     * @param regenerationMode the regeneration mode
     * @throws SQLException in case of an SQL problem
     * @throws RecalculationException if recalculation is not possible
     */
    public Regenerator (final ConnectionHandler ch, final DataSource dataSource,
            final String tableName,
            final boolean changeStandardization,
            final String standardizerConfig,
            final Map<String, String> chemTermColCfg,
            final Boolean tautomerDuplicateFiltering,
            final ProgressWriter pw,
            final int threadCount,
            final boolean chemTermCalcNeeded,
            final int regenerationMode)
        throws SQLException, RecalculationException {

        // Unlike the other constructor, the thread count is not forced to 1 here. The given
        // DataSource must supply one connection per thread.
        try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        }
        catch (NoSuchMethodError error) {}

        if (this.threadCount > MAX_AUTO_THREADS) {
            this.threadCount = MAX_AUTO_THREADS;
        }

        init(ch, dataSource, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
                tautomerDuplicateFiltering, pw, threadCount, chemTermCalcNeeded, regenerationMode);
    }

    /**
     * Shared by both constructors. Fails before any state is stored if the DataSource is null or
     * the table still needs an upgrade.
     */
    private void init(final ConnectionHandler ch, final DataSource dataSource,
            final String tableName,
            final boolean changeStandardization,
            final String standardizerConfig,
            final Map<String, String> chemTermColCfg,
            final Boolean tautomerDuplicateFiltering,
            final ProgressWriter pw,
            final int threadCount,
            final boolean chemTermCalcNeeded,
            final int regenerationMode)
            throws SQLException, RecalculationException {
        if(dataSource == null) {
            throw new IllegalArgumentException("dataSource must not be null");
        }
        if (new Updater(ch).isUpdateNeededForTable(tableName)) {
            throw new RecalculationException("Table '" + tableName
                    + "' needs an important structural change"
                    + " in the database. Use 'jcman u' in command line,"
                    + " or JCman GUI to upgrade your JChem.");
        }
        this.tableName = tableName;
        this.changeStandardization = changeStandardization;
        this.standardizerConfig = standardizerConfig;
        this.chemTermColCfg = chemTermColCfg;
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        this.pw = pw;
        this.chemTermCalcNeeded = chemTermCalcNeeded;
        regenMode = regenerationMode;

        // Zero or a negative value keeps the automatic count chosen by the constructor.
        if(threadCount > 0) {
            this.threadCount = threadCount;
        }

        this.ch = ch;
        this.dataSource = dataSource;

    }

    /**
     * Performs the recalculation.
     * 
     * @throws SQLException in case of an SQL problem
     * @throws RegenerationException in case of a problem during regeneration
     */
    public void run() throws SQLException, RegenerationException {
        DatabaseProperties prop = new DatabaseProperties(ch, false);

        // Mode 1 computes into a fresh temp table and resets cd_pre_calculated. Mode 2 processes
        // only rows with cd_pre_calculated = 0, and modes 0 and 2 write version metadata at the
        // end.
        if (regenMode == 1) {
            PreRegeneration pr = new PreRegeneration(ch);

            // In case there is alread a temp table, it must be deleted

               try {
                   // A temp table left over from an earlier run is dropped. Failures are ignored,
                   // for example when no such table exists.
                   pr.removeTempTable(tableName);
               } catch(Exception ex) {
                   // just continue
               }

            // Creating the temp table
            pr.createTempTable(tableName, chemTermCalcNeeded
                                            ? 0
                                            : 2
                                );
            tempTableName = PreRegeneration.getTempTableName(tableName);

            // cd_pre_calculated is initialized to 0
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }

        wasError = false;
        Connection con = ch.getConnection();
        // Resolved to the schema-qualified name before it is used in any SQL built by this class.
        tableName = TableInfo.getTableNameWithSchema(con, tableName);

        // the progress info
        if (pw != null) {
            int rowCount = DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        } else {
            // Without a caller-supplied writer, a local one keeps the progress, cancel and logging
            // calls working. Its maximum is not set from the row count.
            pw = new ProgressWriter("", 0L, 1L);
        }
        if(chemTermColCfg != null) {
            TableInfo.saveChemTermColNamesAndExprs(ch, 
                    new DatabaseProperties(ch, false), tableName, chemTermColCfg);
        }
        String sql = "SELECT cd_structure, cd_flags FROM " + tableName + " "
                + "WHERE cd_id=?";
        readerStatement = con.prepareStatement(sql);
        // Read after setup so that commits and the per-thread connections follow the mode of the
        // main connection.
        autoCommit = this.ch.getConnection().getAutoCommit();

        if (changeStandardization) {
            prop.setStandardizerConfigOption(tableName, standardizerConfig);
        }


        if (tautomerDuplicateFiltering != null) {
            prop.setTautomerDuplicateFilteringOption(tableName, tautomerDuplicateFiltering.booleanValue());
        }

        if(!autoCommit){
            // Commits the property changes before the workers open their own connections, so the
            // workers can see them.
            this.ch.getConnection().commit();
        }

        this.setUpConnectionsPerThread();
        BlockingQueue<Integer> cdIdsQueue = new LinkedBlockingQueue<Integer>();

        this.regenThreads = new RegenThread[threadCount];
        for(int x=0; x < threadCount; x++){
            this.regenThreads[x] = new RegenThread(this.connections[x], cdIdsQueue);
        }

        // running the regeneration..
        for(int x=0; x < threadCount; x++){
            this.regenThreads[x].isRunning = true;
            this.regenThreads[x].start();
        }

        // get all ids of table
        String notePrefix = "Molecule count: ";
        try {
            // Fills the queue while the workers already consume it. The queue is unbounded, so
            // put() does not block on a full queue.
            loadCdIdsIntoQueue(con, cdIdsQueue);
        }
        catch (InterruptedException exp) {
            // Workers blocked in take() would otherwise wait forever, because the poison ids are
            // never queued.
            interruptRegenThreads();
            this.disposeConnectionsPerThread();
            throw new RegenerationException(exp);
        }
        catch (SQLException exp) {
            interruptRegenThreads();
            this.disposeConnectionsPerThread();
            throw exp;
        }

        // realizing when the regeneration has been finished
        loop: while(true){
            boolean finished = true;
            for(int x=0; x < threadCount; x++){
                if (this.regenThreads[x].isRunning){
                    finished = false;
                    break;
                }
            }

            if(!finished){
                try {
                    pw.setProgress(counter);
                    pw.setNote(notePrefix + counter);
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e);
                    }
                    // lets continue
                }
            }
            else {
                break loop;
            }
        } // end of polling of the regeneration-threads

        try {
            // Metadata is written only when not canceled. It is also written when some molecules
            // failed, because wasError is not checked here.
            if(!pw.isCanceled()) {

                if (log.isTraceEnabled()) {
                    log.trace("run", new Throwable("run"));
                }

                if(regenMode == 0 || regenMode == 2) {

                    // Normal regeneration writes all these metadata to the table
                    TableVersion version = RegenerationChecker.deduceTableVersion(tableName, prop,
                                                    chemTermCalcNeeded
                                                        ? 0
                                                        : 2
                                            );
                    prop.setTableProperty(tableName, "version",
                            version.toString());

                    prop.setTableProperty(tableName, "JChemVersion",
                            VersionInfo.getVersion());

                     TableInfo.resetTableValidityTimestamp(prop, tableName);
                }
                else if(regenMode == 1) {
                    // Marks that the pre-calculated values are in place.
                    prop.setTableProperty(tableName, "preregen.status", "1");
                }
            }
        }
        finally {
            // Connections are closed even if writing the properties fails.
            this.disposeConnectionsPerThread();
        }
    }

    private void setUpConnectionsPerThread() throws SQLException {
        this.connections = new ConnectionHandler [threadCount] ;

        for(int x=0; x < this.threadCount; x++){
            // Each worker gets its own connection from the DataSource, sharing the property table
            // of the main handler.
            this.connections[x] = new ConnectionHandler(dataSource.getConnection(), ch.getPropertyTable(), false);
        }
    }



    /**
     * Disconnects the individual Connection-s and closes the reader PreparedStatement.
     */
    private void disposeConnectionsPerThread()
        throws SQLException {

        // Per-thread connections are closed, except the main handler's own connection, which
        // the workers may share and which is left open.
        for(int x=0; x < this.connections.length; x++){
            if (this.connections[x].getConnection() != ch.getConnection()) {
                this.connections[x].close();
            }
        }

        this.readerStatement.close();
    }

    private void interruptRegenThreads() {
        for(int i = 0; i < threadCount; i++){
            this.regenThreads[i].interrupt();
        }
        // Waits for the workers to finish before their connections are released.
        for(int i = 0; i < threadCount; i++){
            try {
                this.regenThreads[i].join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRegenerationSuccessful() {
        return (!wasError);
    }
    /**
     * Queues every selected cd_id, then one poison id per worker, so each worker takes exactly one
     * and stops. For example, 3 workers means 3 poison ids after the last real id.
     */
    private void loadCdIdsIntoQueue(final Connection con, final BlockingQueue<Integer> cdIds)
        throws SQLException, InterruptedException {
        String sql = "SELECT cd_id FROM " + tableName;
        // Mode 2 only revisits rows whose pre-calculated values were not yet written.
        if(regenMode == 2)
            sql += " WHERE cd_pre_calculated = 0";
        Statement idReaderStmt = con.createStatement();
        ResultSet idResultSet;
        try {
            idResultSet = idReaderStmt.executeQuery(sql);
            try {
                while (idResultSet.next()) {
                    int cdId = idResultSet.getInt(1);
                    cdIds.put(cdId);
                }
                for (int i = 0; i < threadCount; i++) {
                    cdIds.put(POISON_ID);
                }
            } finally {
                idResultSet.close();
            }
        } finally {
            idReaderStmt.close();
        }
    }
} // end of class Regenerator
