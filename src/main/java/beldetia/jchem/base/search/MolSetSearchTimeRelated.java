package beldetia.jchem.base.search;

import beldetia.jchem.db.util.TimeoutChecker;

/**
 * Time-related information of molecule set search: timeout, total time, etc
 */
public class MolSetSearchTimeRelated {

    /**
     * Whether hit enumeration should stop.
     */
    private volatile boolean isStopRequested = false;
    /**
     * Whether the maximum number of hits has been collected.
     */
    private volatile boolean isMaxResultCountReached = false;
    // check timeout counter
    private volatile int checkTimeoutCount;


    // time from start of search until first hit is found
    private long firstHitTime;

    /**
     * Supplies the elapsed time and timeout checks; the object is not usable with a null timer.
     */
    private final TimeoutChecker timer;

    private boolean maxTimeReached;


    public MolSetSearchTimeRelated(TimeoutChecker timer) {
        this.timer = timer;
        this.maxTimeReached = false;
        checkTimeoutCount = 0;
    }

    public boolean isStopRequested() {
        return isStopRequested;
    }

    /**
     * Requests the search to stop.
     */
    public void requestStop() {
        isStopRequested = true;
    }

    /**
     * Returns the elapsed time reported by the timeout checker.
     *
     * @return elapsed search time
     */
    public long getElapsedSearchTime() {
        return timer.getElapsedTime();
    }

    /**
     * Checks the time elapsed from the start of the operation, throwing a
     * <code>TimeoutChecker.TimeoutReachedException</code> if the timeout is reached.
     */
    public void checkTimeoutOnce()
            throws TimeoutChecker.TimeoutReachedException {
        try {
            timer.checkTimeout();
        } catch (TimeoutChecker.TimeoutReachedException timeoutReachedException) {
            // Records the timeout before rethrowing so isMaxTimeReached reports it later.
            maxTimeReached = true;
            throw timeoutReachedException;
        }
    }

    /**
     * A more efficient version of checkTimeoutOnce() to call repeatedly.
     */
    public void checkTimeoutEfficiently() throws TimeoutChecker.TimeoutReachedException {
        // Checks the timer only on every 128th call, since the counter's low 7 bits are then zero.
        // The increment is not atomic across threads.
        if ((++checkTimeoutCount & 127) == 0) {
            checkTimeoutOnce();
        }
    }

    public boolean isMaxResultCountReached() {
        return isMaxResultCountReached;
    }

    public void maxResultCountReached() {
        isMaxResultCountReached = true;
    }

    public long getFirstHitTime() {
        return firstHitTime;
    }

    public void setHitTime() {
        // set it first time
        if (firstHitTime == 0) {
            firstHitTime = getElapsedSearchTime();
        }
    }

    /**
     * Queries if the maximum time is reached.
     *
     * @return true if max time is reached
     */
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

}
