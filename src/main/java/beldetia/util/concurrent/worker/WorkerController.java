package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs a number of workers, each on its own thread, and combines their results with
 * {@link #processWorkerResult(Object, Object)}.
 * <p>
 * The first worker failure cancels the others and is thrown by {@link #call()} (and kept for
 * {@link #getError()}). After a cancellation, by {@link #cancel()} or by a failure, the controller
 * waits for the workers to stop at most for its timeout, then interrupts them and returns.
 *
 * @param <R> the result type of the controller
 * @param <W> the result type of the workers
 */
public abstract class WorkerController<R, W> implements Callable<R> {

    /** How often a waiting controller looks for a cancellation. */
    private static final long CANCEL_CHECK_MILLIS = 100;

    private final int workerCount;
    private final Timeout timeout;
    private WorkerFactory<W> workerFactory;
    private final List<Worker<W>> workers = new ArrayList<>();
    private ExecutorService executor;
    private volatile boolean canceled;
    private volatile Throwable error;

    /**
     * Creates a controller; the worker factory is set later with {@link #setWorkerFactory}.
     * @param workerCount the number of workers
     * @param timeout how long to wait for the workers to stop after a cancellation
     */
    public WorkerController(int workerCount, Timeout timeout) {
        this(workerCount, null, timeout);
    }

    /**
     * @param workerCount the number of workers
     * @param workerFactory creates the workers
     * @param timeout how long to wait for the workers to stop after a cancellation
     */
    public WorkerController(int workerCount, WorkerFactory<W> workerFactory, Timeout timeout) {
        // Counts below 1 become 1, so at least one worker always runs.
        this.workerCount = Math.max(1, workerCount);
        this.workerFactory = workerFactory;
        this.timeout = timeout;
    }

    protected void setWorkerFactory(WorkerFactory<W> workerFactory) {
        this.workerFactory = workerFactory;
    }

    /**
     * Combines one worker's result with the result so far.
     * @param workerResult the worker's result
     * @param workerControllerResult the result so far (null at first)
     * @return the new result so far
     */
    protected abstract R processWorkerResult(W workerResult, R workerControllerResult);

    /**
     * Creates and runs the workers, and returns the combined result.
     * @throws Exception the first worker failure
     */
    @Override
    public R call() throws Exception {
        R result = null;
        try {
            ExecutorCompletionService<W> ecs;
            int started = 0;
            // Shares the lock with cancel(). A cancel either comes first, and the run returns null
            // without starting, or comes after all workers are in the list, so it reaches every
            // worker.
            synchronized (this) {
                if (canceled) {
                    return null;
                }
                // Daemon threads, so a worker that ignores interruption cannot keep the JVM alive.
                executor = Executors.newFixedThreadPool(workerCount, r -> {
                    Thread t = new Thread(r, "WorkerController worker");
                    t.setDaemon(true);
                    return t;
                });
                ecs = new ExecutorCompletionService<>(executor);
                // started counts submitted workers; if createWorker throws part way, the loop
                // below never runs.
                for (; started < workerCount; ++started) {
                    Worker<W> worker = workerFactory.createWorker();
                    workers.add(worker);
                    ecs.submit(worker);
                }
            }
            long deadline = 0;
            int done = 0;
            while (done < started) {
                Future<W> f;
                if (!canceled) {
                    // Short polls let a cancel from another thread be noticed within about 100 ms.
                    f = ecs.poll(CANCEL_CHECK_MILLIS, TimeUnit.MILLISECONDS);
                    if (f == null) {
                        continue;
                    }
                } else {
                    if (deadline == 0) {
                        // The timeout starts at the first cancelled pass, not at the start of the
                        // run. For example, a 2000 ms timeout noticed at t=5000 gives a deadline
                        // of 7000.
                        deadline = System.currentTimeMillis() + timeout.getMillis();
                    }
                    // A wait of zero or less makes poll return at once, so an expired deadline
                    // ends the loop.
                    f = ecs.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    if (f == null) {
                        break; // workers still running: they are interrupted below
                    }
                }
                ++done;
                try {
                    result = processWorkerResult(f.get(), result);
                } catch (ExecutionException e) {
                    // Records the worker's own exception, not the wrapper; results of workers that
                    // still finish are folded in afterwards.
                    fail(e.getCause());
                }
            }
        } catch (Exception e) {
            fail(e);
        } finally {
            synchronized (this) {
                if (executor != null) {
                    // Interrupts workers still running after the deadline and releases the pool
                    // threads.
                    executor.shutdownNow();
                }
            }
        }
        Throwable t = error;
        // Exceptions are rethrown as they are; an Error or other Throwable is wrapped.
        if (t instanceof Exception) {
            throw (Exception) t;
        } else if (t != null) {
            throw new ExecutionException(t);
        }
        return result;
    }

    /** Records the first error, unless the run was already cancelled, and cancels the run. */
    private void fail(Throwable t) {
        synchronized (this) {
            // Only the first error is kept, and an error after cancel() is dropped because
            // canceled is already true.
            if (error == null && !canceled) {
                error = t;
            }
        }
        cancel();
    }

    /**
     * Cancels the workers. {@link #call()} then returns after they stop (or after the timeout).
     */
    public void cancel() {
        synchronized (this) {
            canceled = true;
            for (Worker<W> w : workers) {
                w.cancel();
            }
        }
    }

    /**
     * Returns true if the run was cancelled, or stopped by a worker failure.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns the worker failure that stopped the run, or null.
     */
    public Throwable getError() {
        return error;
    }
}
