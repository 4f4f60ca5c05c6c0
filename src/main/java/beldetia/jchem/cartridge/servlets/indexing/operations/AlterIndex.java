/*
 * Alters an existing index in two phases: getTotalWork plans the change as an ordered composite of
 * operations, and executePayLoad later runs that composite, so getTotalWork must be called first.
 * Planning uses its own connection handler, which is rolled back on failure and always closed
 * before returning; the planned operations use getCh() and getDbSession() when they run. The steps
 * are, in order, an optional full rebuild when the error-handling mode changes, dropping
 * chemical-term columns, adding new ones in one ALTER TABLE, filling the new columns through a
 * concurrent builder, metadata changes, and a final step that stores the error-handling mode and
 * resets the table validity timestamp. The add step and the fill step share a list of added column
 * names: the first fills it at run time and the second reads it afterwards.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ChemicalTermsIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RecalculationException;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlterIndex extends AlterIndexBase {

    private static final Logger logger = Logger.getLogger(AlterIndex.class.getName());

    /**
     * Same object passed to the base constructor, held with its AlterIndexInfo type for the
     * alter-specific getters such as added and deleted terms and metadata operations.
     */
    private AlterIndexInfo aii;

    /**
     * Filled by getTotalWork and run by executePayLoad; progress, total work and the operation
     * name are all delegated to it.
     */
    private CompositeIndexOperation composite = new CompositeIndexOperation();

    /**
     * Set in getTotalWork before regenCtCols is called, because the populate step captures this
     * value as its work size when it is constructed.
     */
    private int indexSize;

    /**
     * Set only when the error-handling mode changes; it enables the sequence drop and recreation
     * in recreateSequence.
     */
    private boolean rebuild;

    public AlterIndex(AlterIndexInfo ii) throws IOException {
        super(ii);
        this.aii = ii;
    }

    @Override
    public int getTotalWork() throws Exception {
        // Planning connection only; the operations added below use the handler from getCh() when
        // they execute.
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(aii, getClass().getSimpleName());
        try {
            // Null when the mode does not change; otherwise the error table has already been
            // created and committed by the time this is added.
            composite.add(rebuildOnNewErrorHandlingMode(ch.getConnection()));

            // --- DELETE
            indexSize = getIndexSize();
            // One operation per deleted term, each counted as one unit of work.
            composite.add(deleteCts(ch, aii));

            // --- ADD
            List<String> ctColNamesToAdd = new ArrayList<String>();

            composite.add(addCtCols(ctColNamesToAdd));

            // --- POPULATE
            composite.add(regenCtCols(ctColNamesToAdd));
            // --- ALTER METADATA
            composite.add(new MdIndexing(aii, aii.getMdOperationsInfo().getMdManagementInfo()));

            composite.add(new IndexOperationSkeleton("Finishing touches") {

                @Override
                public void execute() throws Exception {
                    // Stores the requested error-handling mode as a table property only after all
                    // earlier steps have run, then commits the whole change.
                    DatabaseProperties dbProp = new DatabaseProperties(getCh(), true);
                    dbProp.setTableProperty(
                            getIndexingInfo().getIndexTableQName(),
                            "indexErrorHandling",
                            getIndexingInfo().getErrorHandlingMode()
                    );
                    TableInfo.resetTableValidityTimestamp(dbProp, aii.getIndexTableQName());
                    getCh().getConnection().commit();
                }

            });
            return composite.getTotalWork();
        } catch (Throwable throwable) {
            try {
                ch.getConnection().rollback();
            } catch (SQLException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", e);
                }
            }
            if (throwable instanceof Exception) {
                throw (Exception) throwable;
            } else {
                throw new RuntimeException(throwable);
            }
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    /**
     * Compares the stored and requested error-handling modes; on a change it prepares the error
     * table during planning and returns an operation that rebuilds the whole index.
     */
    private IndexOperation rebuildOnNewErrorHandlingMode(Connection connection) throws SQLException, Exception {
        if (!isErrorHandlingModeChanging(connection)) {
            return null;
        }
        IndexErrorTableSupport.createIndexErrorTableMaybe(connection, getIndexingInfo(), true);
        this.rebuild = true;
        // Commits the error table creation during planning, before any planned operation runs.
        connection.commit();

        return new IndexOperationSkeleton("rebuildOnNewErrorHandlingMode") {

            @Override
            public void execute() throws Exception {
                // Empties the index with truncateAll(false); the hash index is dropped before the
                // rebuild and created again afterwards without a tablespace argument.
                new TruncateIndex(getIndexingInfo()).truncateAll(false);
                IndexingSqlFunctions.removeCdHashIndex(getMetaData(), getIndexingInfo().getIndexTableQName());
                buildIndex(getCh());
                IndexingSqlFunctions.createCdHashIndex(getMetaData(), getIndexingInfo().getIndexTableQName(), null);
            }

        };

    }

    @Override
    protected void recreateSequence() throws Exception {
        // The <table>_SQ sequence is dropped and recreated only when the error-handling mode
        // changed; otherwise the sequence is left as it is.
        if (rebuild) {
            getMetaData().execDDLStatement("DROP SEQUENCE " + getIndexingInfo().getIndexTableQName() + "_SQ");
            super.recreateSequence();
        }
    }

    @Override
    protected boolean isLoadCacheAvailable() {
        // Cache loading is never offered for an alter.
        return false;
    }

    @Override
    protected void executePayLoad() throws Exception {
        composite.execute();
    }

    public List<IndexOperation> deleteCts(final ConnectionHandler ch, AlterIndexInfo aii)
            throws Exception {

        final String tableName = aii.getIndexTableQName().toUpperCase();

        // Entries of getDelCts are chemical-term expressions mapped to their column through the
        // index descriptor; entries of getDelCtsWcn are used as column names directly.
        List<IndexOperation> deletions = deleteCts(tableName, aii.getDelCts(), true);
        deletions.addAll(deleteCts(tableName, aii.getDelCtsWcn(), false));

        return deletions;
    }

    private List<IndexOperation> deleteCts(final String tableName, String[] cts,
            final boolean convertToColumnName) throws SQLException {

        List<IndexOperation> ops = new ArrayList<IndexOperation>();

        // A null or empty array yields no operations, so the composite gets nothing for that kind
        // of deletion.
        if (cts == null || cts.length == 0) {
            return ops;
        }

        for (int i = 0; i < cts.length; i++) {
            final String ct = cts[i];
            ops.add(new IndexOperationSkeleton("Deleting " + ct, 1) {

                @Override
                public void execute() throws Exception {
                    String ctColName = ct;
                    if (convertToColumnName) {
                        // The lookup happens at run time; an expression with no column fails
                        // before any DDL is issued for it.
                        ctColName = getIndexDescriptor().getChemTermColumn(ct);
                        if (ctColName == null) {
                            throw new IllegalArgumentException("No CT column for " + ct);
                        }
                    }

                    // The column is dropped before its property entry is deleted, so a failed drop
                    // leaves the property in place.
                    dropColumn(tableName, ctColName);
                    DatabaseProperties dbProperties = new DatabaseProperties(getCh(), true);
                    dbProperties.deleteChemTermForColumn(tableName, ctColName);
                    setSofar(1);
                }

            });
        }

        return ops;
    }

    /**
     * Drops a column. Requires that the column exists, fails with exception otherwise.
     */
    private void dropColumn(String tableQName, String ctColName) throws SQLException {
        // Table and column names are concatenated into the DDL as given.
        String sql = "alter table " + tableQName + " drop column " + ctColName;
        Statement stmt = getCh().getConnection().createStatement();
        try {
            stmt.execute(sql);
        } catch (SQLException sqlException) {
            // Logs the failing statement and rethrows the original exception; the statement is
            // closed in either case.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error executing SQL: " + sql);
            }
            throw sqlException;
        } finally {
            stmt.close();
        }
    }

    /**
     * Counted as a single unit of work however many columns are added.
     */
    private IndexOperation addCtCols(final List<String> ctColNamesToAdd) {
        return new IndexOperationSkeleton("add ct columns", 1) {

            @Override
            public void execute() throws Exception {
                addCtCols0(ctColNamesToAdd);
            }

        };
    }

    private void addCtCols0(List<String> ctColNamesToAdd) throws Exception {
        // Seeds CtColDefList with the CHEMTERM columns the table already has.
        Set<String> existingCtColNames = getExistingCtColNames(getDbSession(), aii);
        CtColDefList ctColDefList = new CtColDefList(existingCtColNames);
        // Entries of getAddCtsWcn are added with the flag set to true before the plain getAddCts
        // entries.
        ctColDefList.addDefListStrings(aii.getAddCtsWcn(), true);
        ctColDefList.addDefListStrings(aii.getAddCts(), false);

        CtColDefList.CtColDef[] ctColDefs = ctColDefList.toArray();
        // With nothing to add, no DDL runs and ctColNamesToAdd stays empty, which makes the
        // populate step a no-op.
        if (ctColDefs == null || ctColDefs.length == 0) {
            return;
        }

        StringBuffer addClauses = new StringBuffer();
        for (int i = 0; i < ctColDefs.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefs[i];
            // Every definition becomes its own clause in one statement, e.g. two definitions give
            // "alter table S.T  add (C1 type1) add (C2 type2)".
            addClauses.append(" add (").append(ctColDef.getColName())
                    .append(" ").append(ctColDef.getColType()).append(")");
            // Records each new name for the populate step, which fills only these columns.
            ctColNamesToAdd.add(ctColDef.getColName());
        }
        String sql = "alter table " + aii.getIndexTableQName() + " " + addClauses.toString();
        Statement stmt = getDbSession().getConnection().createStatement();
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Executing " + sql + "...");
            }
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

        // Add entry to JCHEM_PROPERTIES
        DatabaseProperties dbProperties = new DatabaseProperties(getCh(), true);
        // Saves the column names with their expressions from ctColDefList, then resets the
        // validity timestamp on the upper-cased table name.
        TableInfo.saveChemTermColNamesAndExprs(
                getCh(),
                dbProperties,
                aii.getIndexTableQName().toUpperCase(),
                ctColDefList.toMap()
        );
        TableInfo.resetTableValidityTimestamp(dbProperties, aii.getIndexTableQName().toUpperCase());
    }

    /**
     * Strips the schema prefix: "S.T" gives "T"; a name without a dot is returned unchanged.
     */
    private static String getTableBaseName(String tableName) {
        int dotPos = tableName.indexOf('.');
        if (dotPos != -1) {
            return tableName.substring(dotPos + 1);
        }
        return tableName;
    }

    private static Set<String> getExistingCtColNames(DbSession dbSession, AlterIndexInfo aii)
            throws Exception {

        String owner = aii.getIndexSchemaName();
        String tableName = getTableBaseName(aii.getIndexTableQName());

        Set<String> existingCtColNames = new HashSet<String>();
        // Lists only columns whose names start with CHEMTERM.
        String sql = "select column_name from all_tab_columns where owner = ? and table_name = ?"
                + " and column_name like 'CHEMTERM%'";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Executing " + sql + " using " + owner + ", " + tableName + "...");
        }
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        int paramIdx = 1;
        // Owner and base table name are bound as given; the dictionary comparison is
        // case-sensitive.
        pstmt.setString(paramIdx++, owner);
        pstmt.setString(paramIdx++, tableName);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    existingCtColNames.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
        return existingCtColNames;
    }

    /**
     * Populates the newly added CT columns.
     */
    public IndexOperation regenCtCols(final List<String> ctColNamesToAdd) throws SQLException {
        final AtomicInteger cdIdCounter = new AtomicInteger();
        return new IndexOperationSkeleton("Populating CT columns", indexSize) {

            @Override
            public void execute() throws Exception {
                // No added columns means the existing data needs no recalculation.
                if (ctColNamesToAdd == null || ctColNamesToAdd.size() == 0) {
                    return;
                }

                try {
                    // One error handler is shared by every indexer the builder creates, so
                    // deferred errors are checked once after the whole build.
                    final IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(getIndexingInfo());
                    ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(getIndexingInfo().getThreadCount()) {

                        @Override
                        protected StructureIndexer createStructIndexer() throws Exception {
                            // Each indexer created here computes only the columns in
                            // ctColNamesToAdd.
                            StructureIndexer structHandler =
                                    new ChemicalTermsIndexer(getCh(), getIndexingInfo(), ctColNamesToAdd, indexingErrorHandler);
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("Returning " + structHandler.getClass().getName());
                            }
                            return structHandler;
                        }

                    };
                    ciBuilder.build(getCh(), getSqlForStructures(true), null, getIndexingInfo());
                    indexingErrorHandler.checkDeferredErrors();
                } catch (RecalculationException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int getSofar() {
                return cdIdCounter.get();
            }

        };
    }

    @Override
    public int getSofar() {
        return composite.getSofar();
    }

    @Override
    public String getOpName() {
        // Combines schema and index name with the composite's current operation name, e.g. "ALTER
        // S.I - " followed by that name.
        return "ALTER " + aii.getIndexSchemaName() + "." + aii.getIndexName()
                + " - " + composite.getOpName();
    }

}
