/*
 * Base for query handlers that run a JChemSearch in the same JVM and hand its hits out in batches.
 * start marks the status running and either runs execute on the calling thread or, when the search
 * run mode is 2, submits it to the work unit manager. Subclasses supply execute and getMoreHits.
 * In the asynchronous case they share the volatile status and a one-shot latch, where
 * unblockHitReturn releases readers blocked in checkAsynchResult. dispose stops the search, marks
 * the status aborted and waits for any submitted task.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Superclass for QueryHandlers run in the local JVM.
 */
public abstract class LocalQueryHandlerBase implements QueryHandler {

    static Logger logger = Logger.getLogger(LocalQueryHandlerBase.class.getName());
    protected volatile Status status = new Status();
    protected ConnectionHandler connectionHandler;
    protected int desiredArraySize;

    protected JChemSearch jcSearch;

    protected Long profileId;

    Future<Object> jcSearchRunnerTask;
    /**
     * The count is 1, so the first countDown opens the latch for good and every later await
     * returns at once.
     */
    protected CountDownLatch latch = new CountDownLatch(1);

    /**
     *
     * @param connectionHandler the ConnectionHandler to get db connection from
     * @param jcSearch the search object
     * @param desiredArraySize the desired size of hit arrays
     * @param profilerId the profile id
     */
    public LocalQueryHandlerBase(
            ConnectionHandler connectionHandler,
            JChemSearch jcSearch,
            int desiredArraySize,
            Long profilerId) {
        this.connectionHandler = connectionHandler;
        this.jcSearch = jcSearch;
        if (desiredArraySize <= 0) {
            throw new IllegalArgumentException("desiredArraySize must be greater than 0");
        }
        this.desiredArraySize = desiredArraySize;
        this.profileId = profilerId;
    }

    protected static void setRuntimeProperties(JChemSearch jcSearch) throws IOException {
        JccConfig serverProperties = JccConfig.getInstance();
        String minNonCachedMemoryStr = serverProperties.getReservedMemory();
        if (minNonCachedMemoryStr != null) {
            // The reserved memory setting must parse as an int, otherwise NumberFormatException
            // escapes; when it is absent the cache limit is left unchanged.
            int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
            CacheManager.INSTANCE.setMinNonCachedMemory(minNonCachedMemory);
        }

        jcSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
    }

    @Override
    public void start() throws Exception {
        status.setRunning();
        if (isInProgressiveMode()) {
            executeAsynch();
        } else {
            execute();
        }
    }

    @Override
    public byte[][] getNextHits() throws Exception {
        List<byte[]> nextHits = null;
        // After dispose, null is returned without calling getMoreHits, which callers read as the
        // end of hits, the same as an empty batch.
        if (status.isAborted()) {
            return null;
        }

        try {
            nextHits = getMoreHits();
            if (nextHits == null || nextHits.size() == 0) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("End of story, returning null...");
                }
                return null;
            }
        } catch (MolFormatException mfe) {
            throw new StructureFormatException(mfe);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + nextHits.size() + " hit(s)...");
        }
        //Need to be transferred into a byte[][] array
        byte[][] result = new byte[nextHits.size()][];
        nextHits.toArray(result);

        return result;
    }

    protected abstract List<byte[]> getMoreHits() throws Exception;

    private void executeAsynch() {
        jcSearchRunnerTask = WorkUnitManager.getInstance().submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    execute();
                } catch (MolFormatException mfe) {
                    // Format errors are rewrapped the same way as in getNextHits; the returned
                    // Future then reports them as an ExecutionException from get.
                    throw new StructureFormatException(mfe);
                }
                return null;
            }
        });
    }

    /**
     * Call this method to stop search. Waits for the asynchronous search
     * task, if any, to finish.
     *
     * @throws java.lang.Exception
     */
    @Override
    public void dispose() throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: stop called");
        }
        jcSearch.setRunning(false);
        status.setAborted();

        if (jcSearchRunnerTask != null) {
            // get blocks until the task ends and rethrows any failure of execute wrapped in
            // ExecutionException, so dispose can fail after the search was already stopped.
            jcSearchRunnerTask.get();
        }
    }

    protected void unblockHitReturn() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: unblockHitReturn called");
        }
        latch.countDown();
    }

    protected void checkAsynchResult() throws InterruptedException, ExecutionException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: checkAsynchResult called");
        }

        // Once the search has completed or been aborted, get surfaces a failure of the task before
        // the wait on the latch.
        if (status.isCompleted() || status.isAborted()) {
            jcSearchRunnerTask.get();
        }
        //Wait for the task to add some hits or to complete:
        latch.await();
    }

    protected abstract void execute() throws Exception;

    public boolean isInProgressiveMode() {
        // run mode 2: progressive search
        return jcSearch.getRunMode() == 2;
    }

    @Override
    public synchronized Long getMemoryUsage() {
        if (status.isStarted() && !status.isRunning()) {
            // The estimate is only given after the search has started and stopped running. In
            // progressive mode the memory for the result count is counted twice.
            return TimeWatchedTask.intArrayMemory(jcSearch.getResultCount())
                    * (isInProgressiveMode() ? 2 : 1);
        } else {
            return null;
        }
    }

    @Override
    public SearchExInfo createSearchExInfo() throws Exception {
        int screenedCountUnique=0;
        int screenedCountTotal=0;
        // If the search throws NullPointerException while supplying the counts, both counts stay
        // 0.
        try {
            screenedCountUnique = jcSearch.getScreenedCountUnique();
            screenedCountTotal = jcSearch.getScreenedCountTotal();
        }catch (NullPointerException e) {
            //ignore
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("screenedCountUnique=" + screenedCountUnique + ", screenedCountTotal=" + screenedCountTotal);
        }
        return new SearchExInfo(screenedCountUnique,screenedCountTotal);
    }
}
