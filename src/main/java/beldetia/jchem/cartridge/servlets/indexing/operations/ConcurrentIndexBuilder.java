/*
 * Builds an index by running one source query and letting a pool of worker threads read the shared
 * ResultSet concurrently, each worker with its own StructureIndexer supplied by the subclass. An
 * optional queue processor runs beside the workers as a second task on the same executor.
 * Whichever task finishes first decides the shutdown: either the workers are cancelled or the
 * queue is closed so the processor can finish.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingWorker;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A base class for building the specified index or fingerprints by executing
 * the build in multiple threads. These threads access the source data and
 * insert the results into the index database table concurrently.
 * 
 * 
 */
public abstract class ConcurrentIndexBuilder
{
    private static final Logger logger = Logger
            .getLogger(ConcurrentIndexBuilder.class.getName());

    /**
     * Zero means use the configured threads per call; build overwrites this field, so later builds
     * reuse the value read on the first call.
     */
    private int threadCount;
    /**
     * Shared by every worker this builder creates and never reset, so it keeps counting across
     * repeated builds.
     */
    protected AtomicLong indexCounter = new AtomicLong();

    /**
     * 
     * @param threadCount
     *            the number of threads used for building the index. If it is
     *            0, then the value of JccConfig-IndexingThreadsPerCall is
     *            taken.
     */
    public ConcurrentIndexBuilder(int threadCount)
    {
        this.threadCount = threadCount;
    }

    /**
     * 
     * @param ch
     *            the connection used to read the source data
     * @param getSourceDataSql
     *            returned ResultSet columns: table rowId, table rowKeys array,
     *            array of structures and additional fields needed for
     *            the field indices.
     * @param ii
     * @throws Exception
     */
    protected void build(ConnectionHandler ch,
            String getSourceDataSql,
            final IndexDataQueueProcessor indexDataQueueProcessor,
            IndexingInfo ii)
            throws Exception
    {
        PreparedStatement ps = null;
        ResultSet sourceDataSet = null;
        // Prepared outside the try, so ps is never null in the closing finally block.
        ps = ch.getConnection().prepareStatement(getSourceDataSql);
        try
        {
            parametrizeSql(ps);
            sourceDataSet = ps.executeQuery();

            // All workers read from this single ResultSet; the final copy lets the anonymous
            // factory capture it.
            final ResultSet finalSourceDataSet = sourceDataSet;
            WorkerFactory<Object> workerFactory = new WorkerFactory<Object>()
            {

                @Override
                public Worker<Object> createWorker() throws Exception
                {
                    // Each worker gets a fresh indexer from the subclass, so indexers are not
                    // shared between threads.
                    return new IndexingWorker(ConcurrentIndexBuilder.this
                            .createStructIndexer(),
                            finalSourceDataSet, indexCounter);
                }
            };
            if (threadCount == 0)
            {
                threadCount = JccConfig.getInstance()
                        .getIndexingThreadsPerCall();
            }
            // Worker results are not collected: processWorkerResult returns null for each one, and
            // the Timeout is 60 * 1000 = 60000 milliseconds.
            WorkerController<Object, Object> workerController = new WorkerController<Object, Object>(
                    threadCount, workerFactory, new Timeout(60 * 1000L))
            {
                @Override
                protected Object processWorkerResult(Object workerResult,
                        Object workerControllerResult)
                {
                    return null;
                }
            };

            ExecutorCompletionService<Object> ecs = new ExecutorCompletionService<Object>(
                    WorkUnitManager.getInstance());
            Future<Object> fInserter = null;

            ecs.submit(workerController);
            if (indexDataQueueProcessor != null)
            {
                fInserter = ecs.submit(indexDataQueueProcessor);
            }

            try
            {
                // Blocks until the first of the submitted tasks completes.
                Future<Object> f = ecs.take();

                // When there is no processor, fInserter is null and never equals f, so the else
                // branch runs and its null check skips closeQueue.
                if (f.equals(fInserter))
                {
                    workerController.cancel();
                } else
                {
                    if (indexDataQueueProcessor != null)
                    {
                        indexDataQueueProcessor.closeQueue();
                    }
                }
                // Rethrows any exception raised by the first task to finish.
                f.get();
            } finally
            {
                if (indexDataQueueProcessor != null)
                {
                    // Waits for the second task, so build does not return while it still runs; an
                    // exception thrown here replaces one from the get above.
                    ecs.take().get();
                }
            }
        } catch (SQLException sqlE)
        {
            // Only SQL failures log the statement text before being rethrown.
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe("Failing statement: " + getSourceDataSql);
            }
            throw sqlE;
        } finally
        {
            // The nested finally closes ps even if closing the result set throws.
            try
            {
                if (sourceDataSet != null)
                {
                    sourceDataSet.close();
                }
            } finally
            {
                ps.close();
            }
        }
    }

    /**
     * Binds nothing, so the source query runs exactly as given.
     */
    private void parametrizeSql(PreparedStatement ps)
    {

    }

    /**
     * Called once per worker that the controller creates.
     */
    protected abstract StructureIndexer createStructIndexer() throws Exception;

}
