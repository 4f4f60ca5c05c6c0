/*
 * Manages the molecular descriptor (MD) tables attached to an index table. Each MdManagementInfo
 * entry pairs an operation name with a data string, and getTotalWork turns every entry into a
 * one-unit step queued in a composite operation that executePayLoad later runs. Adding descriptors
 * first creates and commits the MD tables, then fills them in generateStoreMdData with a
 * concurrent scan over the indexed structures. If that fails, removeMdTables drops the tables just
 * created. Configuration operations split a "name:value" string and commit on the handler's
 * connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.MdGeneratorIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdIndexing extends AbstractIndexing {
    private static final Logger logger = Logger.getLogger(MdIndexing.class.getName());
    /**
     * Operations in the order the caller supplied them; each entry becomes exactly one step in the
     * composite.
     */
    private MdManagementInfo[] mdInfos;
    /**
     * Filled only by getTotalWork, so getOpName, getSofar and getProgressRefreshPeriod report only
     * the steps queued so far.
     */
    private CompositeIndexOperation composite = new CompositeIndexOperation();

    public MdIndexing(IndexingInfo indexingInfo, MdManagementInfo[] mdInfos) throws IOException {
        super(indexingInfo);

        this.mdInfos = mdInfos;
    }

    @Override
    public String getDescription() throws Exception {
        // The description is the list rendering of the entries, for example "[a, b]", built from
        // each entry's toString.
        return Arrays.asList(mdInfos).toString();
    }

    @Override
    public int getTotalWork() throws Exception {
        // Each call appends one more step per entry to the composite, so calling it twice queues
        // every operation twice. execute calls it only when the composite is still empty.
        for (MdManagementInfo i : mdInfos) {
            String opname = i.getOperation();
            // data is captured per iteration by the anonymous step, so each step runs with its own
            // entry's string. A null operation name makes equals throw NullPointerException.
            String data = i.getData();
            if (opname.equals("delMd")){ //data is md name
                composite.add(new IndexOperationSkeleton("delmd " + data, 1) {
                    @Override
                    public void execute() throws Exception {
                        delMdDesc(data);
                    }
                });
            }
            else if (opname.equals("addMdConf")){
                composite.add(new IndexOperationSkeleton("addmd " + data, 1) {
                    @Override
                    public void execute() throws Exception {
                        addMdConf(data);
                    }
                });
            }
            else if (opname.equals("delMdConf")){
                composite.add(new IndexOperationSkeleton("delmdcf " + data, 1) {
                    @Override
                    public void execute() throws Exception {
                        delMdConf(data);
                    }
                });
            }
            else if (opname.equals("addDfltMdConf")){
                composite.add(new IndexOperationSkeleton("adddfmdcf " + data, 1) {
                    @Override
                    public void execute() throws Exception {
                        addDefaultMd(data);
                    }
                });
            } else if (opname.equals("createDefaultMdTable")) {
            // Creates the empty default MD table without generating any data, under the same
            // "addmd" label used by addMd.
            composite.add(new IndexOperationSkeleton("addmd " + data, 1) {
                @Override
                public void execute() throws Exception {
                    createDefaultMdTable(data);
                }
            });
            } else if (opname.equals("addMd")) {
                composite.add(new IndexOperationSkeleton("addmd " + data, 1) {
                    @Override
                    public void execute() throws Exception {
                        addMd(data);
                    }
                });
            } else {
                // An unknown name aborts the loop, but steps already queued for earlier entries
                // stay in the composite.
                throw new IllegalArgumentException("Unexpected MD management operation name: " + opname);
            }
        }
        // Every step is queued with weight 1, so the total follows the number of entries.
        return composite.getTotalWork();
    }

    /**
     * Drops a single descriptor table and does not commit; the surrounding transaction decides
     * whether the drop persists.
     */
    public void delMdDesc(String descriptorName) throws Exception {
        String idxTableName = getIndexingInfo().getIndexTableQName();
        MDTableHandler mdTableHandler = new MDTableHandler(getCh(), idxTableName, !getIndexingInfo().isJchemTable());
        mdTableHandler.deleteMDTable(descriptorName);
    }

    /**
     * Static so it can run without an indexing instance: it takes its own connection from the
     * manager, deletes every descriptor the handler lists, and closes that connection itself.
     */
    public static void delAllMdDesc(TableOpInfo tableOpInfo) throws Exception {
        String idxTableName = tableOpInfo.getIndexTableQName();
        if (logger.isLoggable(Level.FINE)) logger.fine("Deleting all molecular descriptor tables for " + idxTableName + "...");
        boolean commit = false;
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(tableOpInfo, MdIndexing.class.getSimpleName());
        try{
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName, !tableOpInfo.isJchemTable());
            String[] mdNames = mdTableHandler.getMolecularDescriptors();
            for (int i = 0; i < mdNames.length; i++) {
                String mdName = mdNames[i];
                try {
                    if (logger.isLoggable(Level.FINE)) logger.fine("Deleting molecular descriptor " + mdName + "...");
                    // A failure on one descriptor is logged and skipped, so the remaining
                    // descriptors are still deleted.
                    mdTableHandler.deleteMDTable(mdName);
                } catch (Exception e){
                    if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
            // Reached even when some single deletes failed, so partial results are committed.
            // Rollback happens only when listing the descriptors or building the handler throws.
            commit = true;
        }
        finally {
            // The nested finally closes the connection even when commit or rollback throws.
            try {
                if (commit) ch.getConnection().commit();
                else ch.getConnection().rollback();
            }
            finally {
                JccConnectionManager.getInstance().close(ch);
            }
        }
    }

    public void addDefaultMd(String mdParamString) throws Exception {
        MdParams mdParams = null;
        try {
            // createDefaultMdTable has already committed the table. A failure inside it leaves
            // mdParams null, so this method does not repeat the cleanup that method already did.
            mdParams = createDefaultMdTable(mdParamString);
            if (logger.isLoggable(Level.FINE))
                logger.fine("Processing the following MD name for " + getIndexingInfo().getIndexTableQName() + ": " + mdParams.getName());
            // Fills the newly created table by scanning all structures for this single descriptor
            // name.
            generateStoreMdData(new String[]{mdParams.getName()});
            getCh().getConnection().commit();
        }
        catch(Throwable throwable) {
            if (mdParams != null) {
                MDTableHandler mdTableHandler = new MDTableHandler(getCh(), getIndexingInfo().getIndexTableQName(), !getIndexingInfo().isJchemTable());
                // The table was committed earlier, so a rollback cannot undo it; it is dropped
                // explicitly instead.
                removeMdTables(new MdParams[]{mdParams}, mdTableHandler);
            }
            // Exceptions pass through unchanged. Errors are wrapped because the method declares
            // only Exception.
            if (throwable instanceof Exception) throw (Exception) throwable;
            throw new Exception(throwable);
        }
    }

    public MdParams createDefaultMdTable(String mdParams) throws Exception {
        MDTableHandler mdTableHandler = null;
        MdParams defaultParams = null;
        Connection conn = null;
        try {
            conn = getCh().getConnection();
            // Turns auto-commit off so the table creation is committed explicitly at 164 or rolled
            // back on failure.
            conn.setAutoCommit(false);
            mdTableHandler = new MDTableHandler(getCh(), getIndexingInfo().getIndexTableQName(), !getIndexingInfo().isJchemTable());
            // The default descriptor's name, type, settings and comment all come from the
            // parameter string.
            defaultParams = MdParams.createDefaultMdConf(mdParams);
            mdTableHandler.createMDTable(defaultParams.getName(), defaultParams.getType(),
                    defaultParams.getSettings(), defaultParams.getComment(), true);
            conn.commit();
            if (logger.isLoggable(Level.FINE))
                logger.fine("Created MD name " + getIndexingInfo().getIndexTableQName() + ": " + defaultParams.getName());
            return defaultParams;
        }
        catch(Throwable throwable) {
            if (conn != null) conn.rollback();
            // defaultParams is set only once parsing has succeeded, so a failure in createMDTable
            // or later still tries to drop the table. Failures of that drop are only logged.
            if (defaultParams != null && mdTableHandler != null) {
                removeMdTables(new MdParams[]{defaultParams}, mdTableHandler);
            }
            if (throwable instanceof Exception) throw (Exception) throwable;
            throw new Exception(throwable);
        }
    }

    public void addMd(String mdParams) throws Exception {
        String idxTableName = getIndexingInfo().getIndexTableQName();
        MdParams[] paramArray = null;
        MDTableHandler mdTableHandler = null;
        try {
            Connection conn = getCh().getConnection();
            conn.setAutoCommit(false);
            mdTableHandler = new MDTableHandler(getCh(), idxTableName, !getIndexingInfo().isJchemTable());
            // Parses one or more descriptor definitions (flag true here, false in addMdConf). If
            // parsing throws, paramArray stays null and there is nothing to remove.
            paramArray = MdParams.extractInstanceArray(getCh().getConnection(), mdParams, true);
            for (int i = 0; i < paramArray.length; i++)
                paramArray[i].createMdTable(mdTableHandler);
            // Commits all the new tables before the long data generation, so the rollback at 209
            // cannot remove them and removeMdTables must drop them.
            conn.commit();
            StringBuffer debugBuffer = null;
            String[] mdNames = new String[paramArray.length];
            for (int i = 0; i < paramArray.length; i++) {
                mdNames[i] = paramArray[i].getName();
                if (logger.isLoggable(Level.FINE)) {
                    // The first name gets the prefix and later ones get a comma, so names A and B
                    // log as "...: A, B". The buffer is built only when FINE is enabled.
                    if (debugBuffer == null) {
                        debugBuffer = new StringBuffer("Processing the following MD name for " + getIndexingInfo().getIndexTableQName() + ": ");
                    } else {
                        debugBuffer.append(", ");
                    }
                    debugBuffer.append(mdNames[i]);
                }
            }
            if (debugBuffer != null) logger.fine(debugBuffer.toString()); //this is to avoid logging empty log records
            // All new descriptors are filled in a single scan rather than one scan per descriptor.
            generateStoreMdData(mdNames);
            getCh().getConnection().commit();
        }
        catch(Throwable throwable) {
            getCh().getConnection().rollback();
            // Tables are dropped only if parsing succeeded and the handler was built; errors
            // thrown earlier have nothing to clean up.
            if (paramArray != null && mdTableHandler != null) {
                removeMdTables(paramArray, mdTableHandler);
            }
            if (throwable instanceof Exception) throw (Exception) throwable;
            throw new Exception(throwable);
        }
    }

    public void generateStoreMdData(String[] mdNames) throws Exception {
        // One counter and one error handler are shared by every indexer that the builder creates
        // for its worker threads.
        final AtomicInteger rCounter = new AtomicInteger();
        final IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(getIndexingInfo());
        // The anonymous subclass lets the builder create one MdGeneratorIndexer per worker, with
        // the thread count taken from the indexing info.
        ConcurrentIndexBuilder cib = new ConcurrentIndexBuilder(getIndexingInfo().getThreadCount()) {

            @Override
            protected StructureIndexer createStructIndexer() throws Exception {
                return new MdGeneratorIndexer(MdIndexing.this.getIndexingInfo(),mdNames, rCounter, indexingErrorHandler);
            }
        };
        // Feeds the builder the structure query from getSqlForStructures(true).
        cib.build(getCh(), getSqlForStructures(true), null, getIndexingInfo());
        // Problems the handler deferred during the build surface here. If this throws, the
        // validity timestamp below is not reset and nothing more is committed.
        indexingErrorHandler.checkDeferredErrors();

        DatabaseProperties dbProp = new DatabaseProperties(getCh(), true);

        // Resets the index table's validity timestamp once descriptor data has changed, then
        // commits it with the generated rows.
        TableInfo.resetTableValidityTimestamp(dbProp, getIndexingInfo().getIndexTableQName());

        getCh().getConnection().commit();
    }

    public void addMdConf(String mdManagementData) throws Exception {
        // format of mdManagementData: <MdName>:<definition locator>
        String idxTableName = getIndexingInfo().getIndexTableQName();
        MdParams[] paramArray = null;
        MDTableHandler mdTableHandler = null;
        Connection conn = getCh().getConnection();
        conn.setAutoCommit(false);
        mdTableHandler = new MDTableHandler(getCh(), idxTableName, !getIndexingInfo().isJchemTable());

        // Splits at the first colon, so "logp:cfg" gives mdName "logp" and locator "cfg", and the
        // locator may itself contain colons. Without a colon, indexOf returns -1 and
        // substring(0,-1) throws StringIndexOutOfBoundsException.
        int colPos = mdManagementData.indexOf(':');
        String mdName = mdManagementData.substring(0,colPos);
        final String definitionLocator = mdManagementData.substring(colPos+1);
        paramArray = MdParams.extractInstanceArray(getCh().getConnection(), definitionLocator, false);
        // Every configuration extracted from the locator is stored under the same descriptor name.
        // If one of them fails, nothing is rolled back here.
        for (int i = 0; i < paramArray.length; i++)
            mdTableHandler.setMDConfig(mdName, paramArray[i].getName(), paramArray[i].getSettings());
        conn.commit();
    }

    /**
     *
     * @param mdManagementData MdName:MdConfigName
     * @throws Exception
     */
    public void delMdConf(String mdManagementData) throws Exception {
        String idxTableName = getIndexingInfo().getIndexTableQName();
        MDTableHandler mdTableHandler = null;
        final Connection conn = getCh().getConnection();
        conn.setAutoCommit(false);
        mdTableHandler = new MDTableHandler(getCh(), idxTableName, !getIndexingInfo().isJchemTable());
        // Same split as addMdConf: "logp:cfg1" deletes configuration "cfg1" of descriptor "logp",
        // and a missing colon throws StringIndexOutOfBoundsException.
        int colPos = mdManagementData.indexOf(':');
        String mdName = mdManagementData.substring(0,colPos);
        final String configName = mdManagementData.substring(colPos+1);
        mdTableHandler.deleteMDConfig(mdName, configName);
        conn.commit();
    }

    /**
     * Best-effort cleanup used after failures. Each drop error is logged at SEVERE and the loop
     * continues, so the caller's original exception is the one that propagates.
     */
    private static void removeMdTables(MdParams[] paramArray, MDTableHandler mdTableHandler) {
        if (logger.isLoggable(Level.FINE)) logger.fine("Trying to remove MDTables after error in generating descriptors...");
        for (MdParams mdParam : paramArray) {
            String mdName = mdParam.getName();
            try {
                mdTableHandler.deleteMDTable(mdName);
            } catch(Throwable e) {
                if (logger.isLoggable(Level.SEVERE))
                    logger.log(Level.SEVERE, "Error while trying to remove table for " + mdName + ": " + e.getMessage());
            }
        }
    }

    @Override
    public String getOpName() {
        return composite.getOpName();
    }

    @Override
    public void execute() throws Exception {
        try {
            // Builds the steps only if getTotalWork has not already been called, which avoids
            // queuing them twice.
            if (composite.size() == 0){
                getTotalWork();
            }
            executeSynch();
        }
        finally {
            // dispose runs whether the steps succeed or fail.
            dispose();
        }
    }

    @Override
    public int getSofar() {
        return composite.getSofar();
    }

    @Override
    public long getProgressRefreshPeriod() {
        return composite.getProgressRefreshPeriod();
    }

    @Override
    protected void executePayLoad() throws Exception {
        // Runs the queued steps that the composite holds.
        composite.execute();
    }
}
