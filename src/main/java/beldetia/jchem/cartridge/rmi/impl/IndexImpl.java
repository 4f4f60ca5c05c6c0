/*
 * Serves remote index-maintenance calls: truncation, creation, rebuild, alteration, statistics and
 * molecular-descriptor deletion, plus polling of long-running operations by task id. Create,
 * rebuild and alter each wrap their request in an operation object, copy its id, name and total
 * work into an IndexingTask for the caller, and then execute it. The polling methods take a task
 * id and look it up with TimeWatchedTask.get. Every remote method catches Throwable and passes it
 * to RmiExceptionHandler.handleError, then returns either the handler's result or a fixed
 * fallback.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.operations.AbstractAsyncIndexing;
import beldetia.jchem.cartridge.servlets.indexing.operations.AlterIndex;
import beldetia.jchem.cartridge.servlets.indexing.operations.AlterIndexRebuild;
import beldetia.jchem.cartridge.servlets.indexing.operations.CreateIndex;
import beldetia.jchem.cartridge.servlets.indexing.operations.IndexOperation;
import beldetia.jchem.cartridge.servlets.indexing.operations.MdIndexing;
import beldetia.jchem.cartridge.servlets.indexing.operations.TruncateIndex;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Index;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.TableStatistics;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * Implementation of {@link Index}.
 */
public class IndexImpl implements Index {

    private static final Logger logger = Logger.getLogger(IndexImpl.class.getName());

    @Override
    public void truncateIndex(IndexingInfo ii) throws RemoteException {
        try {
            // Truncates through all(true); truncateUpdateLogTable below builds the same
            // TruncateIndex but calls only updateLogTable.
            TruncateIndex truncate = new TruncateIndex(ii);
            truncate.all(true);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public void truncateUpdateLogTable(IndexingInfo ii) throws RemoteException {
        try {
            TruncateIndex truncate = new TruncateIndex(ii);
            truncate.updateLogTable();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public IndexingTask createIndex(IndexCreateInfo indexCreateInfo) throws RemoteException {
        try {
            return startTask(new CreateIndex(indexCreateInfo));
        } catch (Throwable throwable) {
            // Whatever handleError returns is cast to IndexingTask and handed back to the remote
            // caller.
            return (IndexingTask) RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public IndexingTask rebuildIndex(IndexRebuildInfo indexRebuildInfo) throws RemoteException {
        try {
            // startTask accepts a CreateIndex, so AlterIndexRebuild and AlterIndex are passed to
            // it as subtypes and share the same start path.
            return startTask(new AlterIndexRebuild(indexRebuildInfo));
        } catch (Throwable throwable) {
            return (IndexingTask) RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public IndexingTask alterIndex(AlterIndexInfo alterIndexInfo) throws RemoteException {
        try {
            return startTask(new AlterIndex(alterIndexInfo));
        } catch (Throwable throwable) {
            return (IndexingTask) RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * The metadata is read before execute() runs, so the returned values are those known at start;
     * an exception from any of these calls propagates to the calling method's catch block.
     */
    private IndexingTask startTask(CreateIndex indexer) throws Exception {
        IndexingTask task = new IndexingTask();
        task.taskId = indexer.getId();
        task.taskName = indexer.getOpName();
        task.totalWork = indexer.getTotalWork();
        //execute task and return with task metadata
        indexer.execute();
        return task;
    }

    /**
     * Reads the boolean config key beldetia.jchem.cartridge.indexingIsAsynch, with true passed as
     * the default value.
     */
    private static boolean isIndexingAsynch() throws IOException {		
        //use real asynch indexing		
        return JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAsynch", true);		
    }		
    
    @Override
    public String fetchIndexStats(FetchIndexStats fetchIndexStats) throws RemoteException {
        try {
            // The constructor receives the negation of isJchemTable, so a JChem table passes
            // false.
            TableStatistics tblStats = new TableStatistics(!fetchIndexStats.isJchemTable());
            ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(fetchIndexStats, getClass().getSimpleName());
            try {
                String tableName = fetchIndexStats.getIndexTableQName();
                return tblStats.getPrintableStats(ch, tableName);
            } finally {
                // The close runs in finally, so the connection is released whether
                // getPrintableStats returns or throws; the outer catch then reports the failure
                // and returns null.
                JccConnectionManager.getInstance().close(ch);
            }
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    @Override
    public void deleteAllMolDesc(TableOpInfo mdManagementInfo) throws RemoteException {
        try {
            MdIndexing.delAllMdDesc(mdManagementInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public int getLongopStatusSofar(long taskId) throws RemoteException {
        try {
			// An id with no registered task yields 0 progress rather than an error.
			TimeWatchedTask task = TimeWatchedTask.get(taskId);
			if (task == null) {
				return 0;
			}
			// The task is pinged on every poll, even when its resource turns out not to be an
			// asynchronous indexing operation.
			task.ping();
			// Only AbstractAsyncIndexing resources report progress through getSofar; any other
			// resource, or an error, gives 0.
			if (!(task.getResource() instanceof AbstractAsyncIndexing)) {
				return 0;
			}
			return ((IndexOperation) task.getResource()).getSofar();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
			return 0;
        }
    }

    @Override
    public boolean waitForProgressRefresh(long taskId) throws RemoteException {
        try {
			TimeWatchedTask task = TimeWatchedTask.get(taskId);
			// True is returned whenever there is nothing to wait for: no task, a resource that is
			// not AbstractAsyncIndexing, or an error.
			if (task == null) {
				return true;
			}
			task.ping();
			if (!(task.getResource() instanceof AbstractAsyncIndexing)) {
				return true;
			}
			return ((AbstractAsyncIndexing) task.getResource()).waitForProgressRefresh();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
			return true;
        }
    }

    @Override
    public void disposeLongop(long taskId) throws RemoteException {
        try {
			// Removal of the task is left to TimeWatchedTask.dispose; failures go through the same
			// handler as the other methods.
			TimeWatchedTask.dispose(taskId);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }
    
}
