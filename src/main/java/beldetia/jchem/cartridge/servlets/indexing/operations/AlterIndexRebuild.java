/*
 * Rebuilds an index and upgrades its tables and stored properties in one payload that commits once
 * at the end. When recalculation is not skipped, the index is truncated first and rebuilt near the
 * end with the hash index dropped around the build; when it is skipped, existing index data is
 * kept and only the upgrade steps run. Between these, the table may be moved or given new storage,
 * required and version properties are written, restructuring DDL is run on the index and
 * update-log tables, and an MSCR metadata table is created or registered for one table type. The
 * skip flag also turns off cache loading and enables the sequence drop and recreation in
 * recreateSequence.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.impl.MetaDataImpl;
import beldetia.jchem.cartridge.servlets.indexing.LogTableStruct;
import beldetia.jchem.cartridge.servlets.indexing.TableStructChangeSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DbJccSupport;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlterIndexRebuild extends AlterIndexBase {

    private static final Logger logger = Logger.getLogger(AlterIndexRebuild.class.getName());

    /**
     * Same object passed to the base constructor, held with its IndexRebuildInfo type for the
     * rebuild-specific getters.
     */
    private IndexRebuildInfo iri;

    public AlterIndexRebuild(IndexRebuildInfo ii) throws IOException {
        super(ii);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("IndexRebuildInfo: " + ii.toString());
        }

        this.iri = ii;
    }

    @Override
    protected void executePayLoad() throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }

        // Read once here, and again in addMscrTableMaybe, recreateSequence and
        // isLoadCacheAvailable, which all branch on it.
        boolean skipRecalc = iri.isSkipRecalculation();
        if (!skipRecalc) {
            // Truncation uses truncateAll(true), unlike the alter operation, which passes false.
            new TruncateIndex(iri).truncateAll(true);
            // The standardizer configuration is stored only when one is given and the index will
            // be recalculated with it.
            if (iri.getStdConfig() != null) {
                getMetaData().setJChemPropertyForIndex(getIndexingInfo().getJcpropTableName(),
                        iri.getIndexTableQName(), false, "standardizerConfig", iri.getStdConfig());
            }
        }

        setJChemPropertiesIdMaybe();

        alterIdxTableMaybe(iri);

        addNewPropertiesBeforeRegen(getCh(), iri);

        // Records the table version of the running code, whether or not recalculation happens.
        getMetaData().setJChemPropertyForIndex(iri.getJcpropTableName(),
                iri.getIndexTableQName(), false, "version",
                String.valueOf(VersionInfo.getJChemTableVersion()));

        upgradeIndexTableStructure(getCh());
        
        // The update-log table is emptied here, so any logged rows are discarded during every
        // rebuild.
        upgradeLogTableStructure(getCh());

        // Runs before the rebuild, so a newly created MSCR table exists while the index is built.
        addMscrTableMaybe(getCh());

        if (!skipRecalc) {
            IndexErrorTableSupport.createIndexErrorTableMaybe(getCh().getConnection(), getIndexingInfo(), true);
            IndexingSqlFunctions.removeCdHashIndex(getMetaData(), iri.getIndexTableQName());
            buildIndex(getCh());
            // Unlike the alter operation, the hash index is recreated in the requested tablespace.
            IndexingSqlFunctions.createCdHashIndex(getMetaData(), iri.getIndexTableQName(), iri.getTableSpace());
        }

        addNewPropertiesAfterRegen(getCh(), iri.getIndexTableQName());

        // Single commit for all property changes written in this payload.
        getCh().getConnection().commit();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    private void addMscrTableMaybe(ConnectionHandler ch) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        // Only table type 3 gets an MSCR metadata table.
        if (getIndexingInfo().getTableType() == 3) {
            MdMetaData[] mdMeta = new MetaDataImpl().getMdMetaData(getIndexingInfo(), false);
            for (MdMetaData m : mdMeta) {
                // An existing MSCR entry means nothing needs creating.
                if (m.name.equals("MSCR")) {
                    //MATCHING CTABLE ALREADY EXISTS
                    return;
                }
            }
            MdManagementInfo[] mdInfo = null;
            // Without recalculation the table is only registered with addMd; with recalculation
            // the default MSCR table is created so the rebuild can fill it.
            if (iri.isSkipRecalculation()) {
                mdInfo = new MdManagementInfo[] {
                    new MdManagementInfo("addMd", "MSCR")
                };
            } else {
                mdInfo = new MdManagementInfo[] {
                    new MdManagementInfo("createDefaultMdTable", "MSCR")
                };
            }
            // Executed immediately instead of being queued like the operations in AlterIndex.
            new MdIndexing(getIndexingInfo(), mdInfo).execute();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    private void setJChemPropertiesIdMaybe() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(getCh(), true);
        // An existing identifier is never overwritten.
        if (dbProps.getProperty("propertytable.identifier") == null) {
            DatabaseOptions.setPropertyTableIdentifier(dbProps);
        }
    }

    private void addNewPropertiesAfterRegen(final ConnectionHandler ch,
            String tableNameWithSchema) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        DatabaseProperties dbProps = new DatabaseProperties(ch, true);
        DbJccSupport.updatePropertiesAfterRegen(dbProps, tableNameWithSchema);

        // Stores the current error-handling mode and removes the haltOnBadFormat property.
        dbProps.setTableProperty(getIndexingInfo().getIndexTableQName(), "indexErrorHandling",
                getIndexingInfo().getErrorHandlingMode());

        dbProps.deleteTableProperty(getIndexingInfo().getIndexTableQName(), "haltOnBadFormat");

        TableInfo.resetTableValidityTimestamp(dbProps, iri.getIndexTableQName());

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    /**
     * Inserts new properties to JCHEM_PROPERTIES with index scope.
     */
    private void addNewPropertiesBeforeRegen(ConnectionHandler ch, IndexRebuildInfo ii) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        TableInfo.ensureRequiredGeneralProperties(ch, true, ii.getIndexTableQName());
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }
        PreparedStatement ps;
        ResultSet rset;
        // Tablespace and storage clauses are appended to one statement, e.g. tablespace TS and
        // storage "X" give "alter table S.T MOVE TABLESPACE TS STORAGE (X)".
        String stmt = "alter table " + indexRebuildInfo.getIndexTableQName();
        boolean doAlterTable = false;

        if (indexRebuildInfo.getTableSpace() != null) {
            stmt += " MOVE TABLESPACE " + indexRebuildInfo.getTableSpace();
            doAlterTable = true;
        }

        if (indexRebuildInfo.getStorage() != null) {
            stmt += " STORAGE (" + indexRebuildInfo.getStorage() + ")";
            doAlterTable = true;
        }

        // Without either clause no ALTER runs and the indexes are left alone.
        if (doAlterTable) {
            PreparedStatement psAltTable = getDbSession().prepareStatementNoCache(stmt);
            try {
                psAltTable.execute();
            } finally {
                psAltTable.close();
            }

            // Oracle leaves indexes unusable after a table is moved, so every index listed for the
            // table is rebuilt in turn.
            stmt = "SELECT index_name FROM user_indexes WHERE table_owner = ? AND table_name = ?";
            ps = getDbSession().prepareStatement(stmt);
            try {
                // Both names are upper-cased to match the data dictionary values.
                ps.setString(1, indexRebuildInfo.getIndexSchemaName().toUpperCase());
                ps.setString(2, getIndexDescriptor().getIdxTableName().toUpperCase());

                rset = ps.executeQuery();
                try {
                    while (rset.next()) {
                        // Indexes are rebuilt only after the table itself has been altered
                        String stmt1 = "ALTER INDEX " + rset.getString(1) + " REBUILD";
                        PreparedStatement ps1 = getDbSession().prepareStatementNoCache(stmt1);
                        try {
                            ps1.execute();
                        } finally {
                            ps1.close();
                        }
                    }
                } finally {
                    rset.close();
                }
            } finally {
                ps.close();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    /**
     * Adds the missing misc columns to the index table.
     */
    private void upgradeIndexTableStructure(ConnectionHandler ch) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }

        JccIndexDescriptor idesc = getIndexDescriptor();
        String owner = idesc.getIndexSchemaName();
        String tableName = idesc.getIdxTableName();
        Connection conn = idesc.getDbSession().getConnection();
        // Compares the columns the table has with the misc column definitions expected for its
        // table type, structure column type and JChem flag.
        List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner, tableName);
        ColumnDescriptor[] newColDefs =
                IndexTableStruct.getMiscColumnDefs(idesc.getTableType(), idesc.getStructureColumnType(), idesc.isJChemTable());
        List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(
                idesc.getIdxTableQName(), actualColList, newColDefs);
        for (String sql : restructuringSqls) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing \"" + sql + "\"");
            }
            // Each generated statement runs as separate DDL in the order returned.
            getMetaData().execDDLStatement(sql);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }
    
    private void upgradeLogTableStructure(ConnectionHandler ch) throws Exception {
        JccIndexDescriptor idesc = getIndexDescriptor();
        
        Statement stmt = ch.getConnection().createStatement();
        try {
            // The truncation happens before the columns are compared and changed.
            stmt.execute("truncate table " + idesc.getUpdateLogTableName());
        } finally {
            stmt.close();
        }
        
        String owner = idesc.getIndexSchemaName();
        String tableQName = idesc.getUpdateLogTableName();
        Connection conn = idesc.getDbSession().getConnection();
        List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner,
                tableQName.substring(owner.length() + 1));
        List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(
                tableQName, actualColList, LogTableStruct.columns);
        for (String sql : restructuringSqls) {
            System.err.println(sql);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing \"" + sql + "\"");
            }
            getMetaData().execDDLStatement(sql);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    @Override
    protected void recreateSequence() throws Exception {
        // The <table>_SQ sequence is dropped and recreated only when recalculation is skipped.
        if (iri.isSkipRecalculation()) {
            getMetaData().execDDLStatement("DROP SEQUENCE " + getIndexingInfo().getIndexTableQName() + "_SQ");
            super.recreateSequence();
        }
    }

    @Override
    public String getOpName() {
        return "Rebuilding index " + getIndexingInfo().getIndexName();
    }

    @Override
    protected boolean isLoadCacheAvailable() {
        // Cache loading is offered only when requested and the index is actually recalculated.
        return iri.isLoadCache() && !iri.isSkipRecalculation();
    }

}
