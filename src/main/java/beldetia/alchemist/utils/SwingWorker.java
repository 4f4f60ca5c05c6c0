package beldetia.alchemist.utils;

import java.awt.EventQueue;

/**
 * Runs {@link #construct()} on a worker thread of the given priority and then {@link #finished()}
 * on the event dispatch thread. Subclasses give the work; {@link #get()} waits for its result.
 */
public abstract class SwingWorker {

    private final Thread thread;
    private volatile Object value;
    private volatile boolean done;

    /**
     * Creates the worker; it does not run before {@link #start()}.
     * @param priority the worker thread's priority (Thread.MIN_PRIORITY to MAX_PRIORITY)
     */
    public SwingWorker(int priority) {
        thread = new Thread(() -> {
            try {
                value = construct();
            } finally {
                synchronized (SwingWorker.this) {
                    done = true;
                    SwingWorker.this.notifyAll();
                }
                // Queued only after done is set, so the check in finished() passes on the event
                // dispatch thread.
                EventQueue.invokeLater(this::finished);
            }
        }, "Alchemist worker");
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        // A daemon thread, so unfinished work does not keep the JVM from exiting.
        thread.setDaemon(true);
    }

    /** The work, run on the worker thread; its result is what {@link #get()} returns. */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread when {@link #construct()} has returned; subclasses
     * that override it call this first.
     */
    public void finished() {
        if (!done) {
            throw new IllegalStateException("finished() before the work has ended");
        }
    }

    /** Starts the work. */
    public void start() {
        thread.start();
    }

    /** Interrupts the worker thread. */
    public void interrupt() {
        thread.interrupt();
    }

    /**
     * Waits for the work to end and returns its result (null if the waiting thread is
     * interrupted first).
     */
    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it after the null
                // return.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }
}
