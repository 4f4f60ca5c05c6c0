package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inserts index entries computed by the indexing workers through a fixed number of database
 * sessions (the index's insert session count), so that the number of inserting sessions does not
 * grow with the number of workers. The workers put their entries into {@link #getIndexDataQueue()};
 * {@link #closeQueue()} tells that no more come. With an insert session count of 0 there is no
 * queue and every worker inserts its entries itself.
 */
public class IndexDataQueueProcessor implements Callable<Object> {
    /**
     * End marker, compared by identity, one per inserting session.
     */
    private static final IndexEntry END = new IndexEntry(null, null);
    /**
     * The queue holds at most sessionCount times this many entries, e.g. 4 sessions give 4000;
     * workers block on put while it is full.
     */
    private static final int ENTRIES_PER_SESSION = 1000;

    private final IndexingInfo indexingInfo;
    private final AtomicInteger cdIdCounter;
    private final IndexingErrorHandler indexingErrorHandler;
    private final IndexingCacheLoader indexingCacheLoader;
    private final int sessionCount;
    private final BlockingQueue<IndexEntry> queue;

    public IndexDataQueueProcessor(IndexingInfo indexingInfo, AtomicInteger cdIdCounter,
            IndexingErrorHandler indexingErrorHandler, IndexingCacheLoader indexingCacheLoader) {
        this.indexingInfo = indexingInfo;
        this.cdIdCounter = cdIdCounter;
        this.indexingErrorHandler = indexingErrorHandler;
        this.indexingCacheLoader = indexingCacheLoader;
        this.sessionCount = indexingInfo.getInsertSessionCount();
        // With 0 sessions the queue is null, closeQueue() puts nothing, and call() starts no
        // thread.
        this.queue = sessionCount > 0
                ? new LinkedBlockingQueue<IndexEntry>(sessionCount * ENTRIES_PER_SESSION) : null;
    }

    /** The queue the workers put their entries into, or null if they insert them themselves. */
    public BlockingQueue<IndexEntry> getIndexDataQueue() {
        return queue;
    }

    /** Tells the inserting sessions that no more entries come. */
    public void closeQueue() throws InterruptedException {
        // One end marker per session, since each thread stops at the first it takes. Call this
        // after all workers have put their entries, or later entries are never inserted.
        for (int i = 0; i < sessionCount; i++) {
            queue.put(END);
        }
    }

    /** Inserts the queued entries until the queue is closed; fails with the first failing session. */
    @Override
    public Object call() throws Exception {
        List<Thread> threads = new ArrayList<Thread>();
        final Exception[] failure = new Exception[1];
        // Each thread owns one inserter, and with it one database session.
        for (int i = 0; i < sessionCount; i++) {
            final IndexDataInserter inserter = new IndexDataInserter(indexingInfo, cdIdCounter,
                    indexingErrorHandler, indexingCacheLoader);
            Thread t = new Thread("index data inserter " + i) {
                @Override
                public void run() {
                    try {
                        try {
                            for (IndexEntry e = queue.take(); e != END; e = queue.take()) {
                                inserter.consume(e);
                            }
                        } finally {
                            // The inserter is closed even when inserting fails, so what it
                            // buffered is written and its session released.
                            inserter.close();
                        }
                    } catch (Exception e) {
                        // Only the first failure is kept; later ones are dropped.
                        synchronized (failure) {
                            if (failure[0] == null) {
                                failure[0] = e;
                            }
                        }
                    }
                }
            };
            threads.add(t);
            t.start();
        }
        // Waits for every session before reporting, so no thread is still inserting when call()
        // returns or throws.
        for (Thread t : threads) {
            t.join();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return null;
    }
}
