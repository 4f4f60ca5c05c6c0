package beldetia.marvin.modelling.util;

/**
 * A thread-safe {@link Canceller} flag.
 */
public class CancellerImpl implements Canceller {

    /**
     * Volatile, so a set() from another thread is seen without locking; once set, the flag is
     * never cleared.
     */
    private volatile boolean cancelled;

    /** @param cancelled the initial state */
    public CancellerImpl(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void set() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
