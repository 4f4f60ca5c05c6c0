package beldetia.util.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work units on a thread pool over the inputs of an {@link InputProducer} and hands back
 * their results, in input order or (if unordered) in order of completion.
 * <p>
 * A feeder thread reads the producer; each input is given to an idle work unit (one unit per
 * worker thread, created by the {@link WorkUnitFactory} at {@link #start()}), which runs on the
 * pool. The results are read on one consumer thread with {@link #hasNext()} / {@link #getNext()}.
 * At most a fixed number of results are read ahead of the consumer.
 * Always call {@link #cleanup()} at the end to stop the threads.
 */
public class ConcurrentProcessor {

    /** Marks the end of the results. */
    private static final Future<Object> END = CompletableFuture.completedFuture(null);

    /** Read-ahead limit per worker thread. */
    private static final int RESULTS_PER_WORKER = 4;

    private final InputProducer<?> producer;
    private final WorkUnitFactory factory;
    private final boolean ordered;
    private int workerThreadCount = Runtime.getRuntime().availableProcessors();

    private ExecutorService executor;
    private Thread feeder;
    private BlockingQueue<WorkUnit> idleUnits;
    private Semaphore readAhead;
    private final BlockingQueue<Future<Object>> results = new LinkedBlockingQueue<>();
    /** Running tasks plus one for the feeder; whoever brings it to 0 appends END. */
    private final AtomicInteger pending = new AtomicInteger(1);
    /**
     * The result taken by hasNext() and not yet handed out. Only one consumer thread may use it.
     */
    private Future<Object> next;
    private volatile boolean cancelled;

    /**
     * @param producer the input
     * @param factory creates the work units
     * @param ordered true to return the results in input order, false in order of completion
     */
    public ConcurrentProcessor(InputProducer<?> producer, WorkUnitFactory factory, boolean ordered) {
        this.producer = producer;
        this.factory = factory;
        this.ordered = ordered;
    }

    /**
     * Sets the number of worker threads (default: the number of processors). Call it before
     * {@link #start()}.
     */
    public void setWorkerThreadCount(int count) {
        if (executor != null) {
            throw new IllegalStateException("setWorkerThreadCount() should be called before start().");
        }
        if (count < 1) {
            throw new IllegalArgumentException("Worker thread count: " + count);
        }
        workerThreadCount = count;
    }

    /**
     * Creates the work units and starts the worker and feeder threads.
     * @throws ExecutionException if a work unit cannot be created
     */
    public void start() throws ExecutionException {
        if (executor != null) {
            throw new IllegalStateException("Processor already started.");
        }
        // The capacity equals the unit count, so giving units back never overflows the queue.
        idleUnits = new ArrayBlockingQueue<>(workerThreadCount);
        for (int i = 0; i < workerThreadCount; ++i) {
            try {
                idleUnits.add(factory.createWorkUnit());
            } catch (Exception e) {
                // The executor is still null here, so no thread was started and cleanup() returns
                // at once.
                throw new ExecutionException("Cannot create work unit", e);
            }
        }
        // The feeder takes a permit per input and getNext() gives it back, so at most 4 inputs per
        // thread are read ahead: 32 with 8 threads.
        readAhead = new Semaphore(RESULTS_PER_WORKER * workerThreadCount);
        executor = Executors.newFixedThreadPool(workerThreadCount, r -> {
            Thread t = new Thread(r, "ConcurrentProcessor worker");
            // Daemon threads do not keep the JVM alive if cleanup() is never called.
            t.setDaemon(true);
            return t;
        });
        feeder = new Thread(this::feed, "ConcurrentProcessor feeder");
        feeder.setDaemon(true);
        feeder.start();
    }

    /**
     * The feeder loop. A failure of the producer becomes a failed result after the results of the
     * inputs read before it, and ends the input.
     */
    private void feed() {
        try {
            while (!cancelled && producer.hasNext()) {
                readAhead.acquire();
                Object input = producer.getNext();
                // Blocks until a work unit is free, so no unit handles two inputs at once.
                WorkUnit unit = idleUnits.take();
                // Counted before execute(), so pending cannot reach 0 and append END while this
                // task is still to finish.
                pending.incrementAndGet();
                Task task = new Task(unit, input);
                if (ordered) {
                    // In ordered mode the future is queued at submission, so results come out in
                    // input order even when tasks finish out of order.
                    results.add(task);
                }
                executor.execute(task);
            }
        } catch (InterruptedException e) {
            // cancelled or cleaned up: end the results
        } catch (Throwable e) {
            CompletableFuture<Object> failed = new CompletableFuture<>();
            // The producer's ExecutionException is unwrapped, so getNext() wraps the cause only
            // once.
            failed.completeExceptionally(e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e);
            results.add(failed);
        } finally {
            finished();
        }
    }

    private void finished() {
        if (pending.decrementAndGet() == 0) {
            // END follows every other result. Ordered tasks were queued while their count kept
            // pending above 0, and unordered ones queue themselves in done() before calling
            // finished().
            results.add(END);
        }
    }

    /** Processes one input with a work unit, then gives the unit back. */
    private final class Task extends FutureTask<Object> {
        Task(WorkUnit unit, Object input) {
            super(() -> {
                try {
                    unit.setInput(input);
                    return unit.call();
                } finally {
                    // The unit is back in the queue before the future completes, so it can be
                    // reused once the result is visible.
                    idleUnits.add(unit);
                }
            });
        }

        @Override
        protected void done() {
            if (!ordered) {
                results.add(this);
            }
            finished();
        }
    }

    /**
     * Returns true if there are more results; blocks until the next result is available or the
     * input is known to be exhausted.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        if (cancelled) {
            // After cancel(), tasks that never ran never call finished(), so END may never arrive.
            // This check keeps the consumer from blocking.
            return false;
        }
        if (next == null) {
            next = results.take();
        }
        // END is compared by identity, so a work unit returning null is still a result.
        return next != END;
    }

    /**
     * Returns the next result, the value returned by a work unit.
     * @throws ExecutionException if the work unit (or the input producer) threw an exception
     * @throws java.util.NoSuchElementException if there are no more results
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        Future<Object> f = next;
        next = null;
        // Released before get(), so a failing result still frees its read-ahead permit.
        readAhead.release();
        return f.get();
    }

    /**
     * Stops processing: no more input is read and running work units are interrupted. Call
     * {@link #cleanup()} afterwards to wait for the threads.
     */
    public void cancel() {
        cancelled = true;
        if (feeder != null) {
            feeder.interrupt();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Stops the threads and waits for them to end.
     */
    public void cleanup() throws InterruptedException {
        cleanup(Long.MAX_VALUE);
    }

    /**
     * Stops the threads and waits for them to end, at most the given time.
     * @param timeoutMillis the time limit in milliseconds
     * @return true if all threads have ended
     */
    public boolean cleanup(long timeoutMillis) throws InterruptedException {
        if (executor == null) {
            return true;
        }
        // Capping the timeout keeps the deadline from overflowing, since now plus Long.MAX_VALUE
        // from cleanup() would wrap to a negative time.
        long deadline = System.currentTimeMillis() + Math.min(timeoutMillis, Long.MAX_VALUE / 2);
        cancel();
        // join(0) would wait forever, so at least 1 ms is passed.
        feeder.join(Math.max(1, deadline - System.currentTimeMillis()));
        return executor.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                && !feeder.isAlive();
    }
}
