package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntryID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of blocking queue (search access part) for indexed cd ids.
 * <br>
 * The found cd ids are available through this class to the user. The user can
 * wait for a set of cd ids.
 */
public class BlockingMolIndexEntryIDQueue {

    /**
     * Producers call add() and stop(); consumers block in the get, hasMoreHits and wait methods.
     * Every method that touches the lists or the flags holds this object's monitor.
     */
    private static final Logger logger = Logger.getLogger(BlockingMolIndexEntryIDQueue.class.getName());
    /**
     * -1 means "wake me up whenever it is possible."
     */
    private int nextNotifArraySize = -1;
    /**
     * List of available hits which are not returned to the user.
     */
    private List<MolIndexEntryID> hitList = new ArrayList<MolIndexEntryID>();
    /**
     * All hits added since start().
     * Keep in mind the stored elements could be a lot.
     */
    private List<ResultContext> allHitsList = new ArrayList<ResultContext>();
    /**
     * True between start() and stop().
     */
    private boolean running;

    public synchronized void start() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting");
        }
        // A restart drops both unread hits and the full history of the previous run.
        hitList.clear();
        allHitsList.clear();
        nextNotifArraySize = -1;
        running = true;
    }

    public synchronized void add(int cdId, byte[] extraInformation) {
        ResultContext resultContext = createResultContext(cdId, extraInformation);
        add(resultContext);
    }

    /**
     * hitList holds MolIndexEntryID, so ResultContext must be assignable to it. Each hit goes into
     * both lists, and only hitList is drained by the getters.
     */
    public synchronized void add(ResultContext resultContext) {
        hitList.add(resultContext);
        allHitsList.add(resultContext);
        if (nextNotifArraySize == -1 || hitList.size() == nextNotifArraySize) {
            notifyAll();
        }
    }

    /**
     * The dissimilarity is always 0. The array is kept by reference, so later changes to it show
     * through getExtraInformation().
     */
    public static ResultContext createResultContext(final int cdId, final byte[] extraInformation) {
        return new ResultContext() {

            @Override
            public float getDissimiliraty() {
                return 0;
            }

            @Override
            public byte[] getExtraInformation() {
                return extraInformation;
            }

            @Override
            public int getCdId() {
                return cdId;
            }

            @Override
            public String toString() {
                return "cd id: " + cdId + ", extra information: " + Arrays.toString(extraInformation);
            }
        };
    }

    public synchronized int[] getAvailableNewHits(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        return getAvailableNewHitArray(minimalHitCount).toArray();
    }

    /**
     * Returns fewer than minimalHitCount hits if stop() ends the wait first. A count of 0 or less
     * never waits.
     */
    public synchronized IntVector getAvailableNewHitArray(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        ensureResultCount(minimalHitCount);
        IntVector old = new IntVector(hitList.size());
        for (MolIndexEntryID entry : hitList) {
            old.add(entry.getCdId());
        }
        // A fresh list, not clear(), so the returned snapshot cannot alias later hits.
        hitList = new ArrayList<MolIndexEntryID>();
        return old;
    }

    public synchronized List<byte[]> getAvailableNewExtraInformationArray(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        ensureResultCount(minimalHitCount);
        List<byte[]> old = new ArrayList<byte[]>();
        for (MolIndexEntryID entry : hitList) {
            old.add(entry.getExtraInformation());
        }
        hitList = new ArrayList<MolIndexEntryID>();
        return old;
    }

    /**
     * Blocks until a given number of new molecules has been found
     * or the search is stopped.
     * 
     * @param arraySize the number of new items to wait for
     * @throws InterruptedException if interrupted while waiting
     */
    private void ensureResultCount(int arraySize) throws InterruptedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("arraySize=" + arraySize);
        }
        nextNotifArraySize = arraySize;
        while (running && hitList.size() < arraySize) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("hitlist size:" + hitList.size() + " required:" + arraySize);
            }
            wait();
        }
        if (logger.isLoggable(Level.FINER)) {
            if (!running) {
                logger.finer("search is stopped");
            }
            logger.finer("hitList.size=" + hitList.size() + " required:" + arraySize);
        }
    }

    public synchronized boolean hasMoreHits() throws InterruptedException {
        // Resets to -1 so every add() wakes this waiter, not only the one that reaches a size set
        // by an earlier getter.
        nextNotifArraySize = -1;
        boolean hasMore = true;
        while (hitList.size() == 0) {
            if (logger.isLoggable(Level.FINER)) {
                if (!running) {
                    logger.finer("search is stopped");
                }
                logger.finer("hitArray.size=" + hitList.size());
            }
            // False only when no hits remain and the search has stopped.
            if (!running) {
                hasMore = false;
                break;
            }
            wait();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + hasMore + "...");
        }
        return hasMore;
    }

    public synchronized int getNextHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        }
        // Oldest unread hit first.
        return hitList.remove(0).getCdId();
    }

    public synchronized int getLastAvailableHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        }
        // Newest unread hit; the older ones stay queued.
        return hitList.remove(hitList.size() - 1).getCdId();
    }

    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        // Woken only by stop()'s notifyAll; add() does not change running.
        while (running) {
            wait();
        }
    }

    public synchronized void stop() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Stopping");
        }
        running = false;
        notifyAll();
    }

    /**
     * Returns a snapshot copy of the hits added since start(); later hits do not show in it.
     */
    public synchronized List<ResultContext> getAllResults() {
        return new ArrayList<ResultContext>(allHitsList);
    }
}
