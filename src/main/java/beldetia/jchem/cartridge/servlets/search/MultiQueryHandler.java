/*
 * Runs several queries one after another on a shared searcher and merges their hits without
 * duplicates. execute() makes a new SingleQueryHandler for each query on its own copy of the
 * connection handler, drains it while it runs and once after it stops, and appends unseen hits.
 * getMoreHits() is the consumer side: it waits for enough hits or the end of the run, then returns
 * and clears them. Both sides lock the consolidatedHits list, which is also the wait/notify
 * monitor.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiQueryHandler extends LocalQueryHandlerBase {
    private static Logger logger = Logger.getLogger(MultiQueryHandler.class.getName());

    private final List<QueryWithSource> queriesWithSource;
    /**
     * Index of the query now running; it advances only after that query's hits are drained.
     */
    private int currentQueryIdx;
    private SingleQueryHandler currentSingleHandler;
    /**
     * Merged hits not yet handed out; guarded by its own monitor.
     */
    private List<byte[]> consolidatedHits = new ArrayList<byte[]>();
    /**
     * Holds every hit ever added, wrapped in ByteBuffer so that equal byte content, not array
     * identity, counts as a duplicate; it is never cleared during a run.
     */
    private final Set<ByteBuffer> seenHits = new HashSet<ByteBuffer>();

    public MultiQueryHandler(JChemSearch jcSearch, List<QueryWithSource> queriesWithSource,
                             int desiredArraySize, ConnectionHandler connectionHandler, Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        this.queriesWithSource = queriesWithSource;
    }

    @Override
    public void dispose() throws Exception {
        // Earlier handlers are disposed when execute replaces them, so only the current one is
        // left here.
        if (currentSingleHandler != null) {
            currentSingleHandler.dispose();
        }
    }

    @Override
    protected void execute() throws Exception {
        try {
            if (logger.isLoggable(Level.FINER)) logger.finer("Iteration on QueryHandlers has started");
            // Stops when this handler is no longer running or every query is done.
            while (status.isRunning() && currentQueryIdx < queriesWithSource.size()) {
                if (currentSingleHandler != null) {
                    currentSingleHandler.dispose();
                }
                currentSingleHandler = createSingleQueryHandler();
                currentSingleHandler.start();
                unblockHitReturn();
                // Drains repeatedly while the sub handler runs; the call after the loop picks up
                // hits produced between the last poll and its completion.
                while (currentSingleHandler.status.isRunning()) {
                    consolidateNewHits(currentSingleHandler);
                }
                consolidateNewHits(currentSingleHandler);
                currentQueryIdx++;
            }
        } finally {
            // Marks completion and wakes waiters even when a query fails, so a consumer blocked in
            // getMoreHits is released.
            status.setCompleted();
            synchronized(consolidatedHits) {
                consolidatedHits.notifyAll();
            }
        }
    }

    private SingleQueryHandler createSingleQueryHandler() {
        return new SingleQueryHandler(cloneConnectionHandler(), jcSearch,
                queriesWithSource.get(currentQueryIdx), desiredArraySize, profileId);
    }

    private ConnectionHandler cloneConnectionHandler() {
        return new ConnectionHandler(connectionHandler);
    }

    @Override
    public List<byte[]> getMoreHits() throws InterruptedException, ExecutionException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER)) logger.finer("desiredArraySize=" + desiredArraySize);
        if (isInProgressiveMode()) {
            checkAsynchResult();
        }

        List<byte[]> newHits;
        synchronized(consolidatedHits) {
            // With desiredArraySize 100 and 40 buffered hits, a running search keeps the caller
            // waiting; once the run completes the 40 are returned, and later calls get empty
            // lists.
            while (status.isRunning() && consolidatedHits.size() < desiredArraySize) {
                consolidatedHits.wait();
            }
            newHits = new ArrayList<byte[]>();
            for (byte[] consolidatedHit : consolidatedHits) {
                newHits.add(consolidatedHit);
            }
            consolidatedHits.clear();
            if (logger.isLoggable(Level.FINER)) logger.finer("returning " + newHits.size() + " hit(s)");
        }
        return newHits;
    }

    private void consolidateNewHits(SingleQueryHandler qh) throws DatabaseSearchException, InterruptedException, ExecutionException {
        List<byte[]> newHits = qh.getMoreHits();
        synchronized(consolidatedHits) {
            for (byte[] newHit : newHits) {
                // add returns false for content already seen, so a hit found by two queries is
                // returned once.
                if (seenHits.add(ByteBuffer.wrap(newHit))) {
                    consolidatedHits.add(newHit);
                }
            }
            // Wakes the consumer after every batch, even an empty one, so it can recheck the count
            // and status.
            consolidatedHits.notifyAll();
        }
    }

    @Override
    public String getDescription() throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < queriesWithSource.size(); i++) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(queriesWithSource.get(i).getQueryString());
        }
        return "Query handler for " + queriesWithSource.size() + " queries: " + sb.toString();
    }

    @Override
    public synchronized Long getMemoryUsage() {
        Long jcSearchMem = super.getMemoryUsage();

        // A null or -1 from the base class is taken as unknown, so only the buffer estimate is
        // returned.
        if (jcSearchMem == null || jcSearchMem == -1) {
            return TimeWatchedTask.intArrayMemory(consolidatedHits.size());
        }

        return jcSearchMem + TimeWatchedTask.intArrayMemory(consolidatedHits.size());
    }
}
