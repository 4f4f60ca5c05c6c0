package beldetia.jchem.cartridge.servlets.search;

/**
 * The state of a search run by a query handler: not started, running, completed or aborted.
 * An aborted search stays aborted; completion does not override an abort.
 */
public class Status {
    private enum State { NEW, RUNNING, COMPLETED, ABORTED }

    /**
     * Volatile because the getters read it without locking.
     */
    private volatile State state = State.NEW;

    public boolean isStarted() {
        return state != State.NEW;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    public boolean isCompleted() {
        return state == State.COMPLETED;
    }

    public boolean isAborted() {
        return state == State.ABORTED;
    }

    public synchronized void setRunning() {
        // An abort that came first wins, so a later start does not revive the search.
        if (state != State.ABORTED) {
            state = State.RUNNING;
        }
    }

    public synchronized void setCompleted() {
        if (state != State.ABORTED) {
            state = State.COMPLETED;
        }
    }

    public synchronized void setAborted() {
        // Unconditional: an abort overrides any state, including completed.
        state = State.ABORTED;
    }

    @Override
    public String toString() {
        return state.name().toLowerCase();
    }
}
