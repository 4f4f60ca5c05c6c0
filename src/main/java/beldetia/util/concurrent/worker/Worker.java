package beldetia.util.concurrent.worker;

import java.util.concurrent.Callable;

/**
 * A task run by a {@link WorkerController}, usually a loop over shared input. The loop should
 * check {@link #isCancelled()} (and the thread's interrupt flag) between its steps.
 *
 * @param <T> the result type
 */
public abstract class Worker<T> implements Callable<T> {

    /**
     * Volatile, so a cancel() from the controller's thread is seen by the loop on the worker
     * thread without locking.
     */
    private volatile boolean cancelled;

    /**
     * Does the work.
     */
    protected abstract T work() throws Exception;

    @Override
    public T call() throws Exception {
        return work();
    }

    /**
     * Asks the worker to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
