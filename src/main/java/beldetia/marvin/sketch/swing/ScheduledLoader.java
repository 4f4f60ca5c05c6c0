package beldetia.marvin.sketch.swing;

/**
 * Daemon thread that loads the module classes a {@link Scheduler} holds, so that the first use
 * of a dialog or tool does not wait for class loading. It starts after an optional delay, loads
 * the names in queue order and stops when the queue is empty (a background scheduler is polled
 * for a while longer) or when it is interrupted.
 */
public class ScheduledLoader extends Thread {

    private static final long BACKGROUND_POLL_MILLIS = 2000;

    private final long delayMillis;
    private Scheduler scheduler;

    /** A loader that starts at once with normal priority. */
    public ScheduledLoader() {
        this(0, Thread.NORM_PRIORITY);
    }

    /**
     * @param delayMillis how long to wait before the first module is loaded
     * @param priority the thread priority
     */
    public ScheduledLoader(long delayMillis, int priority) {
        super("ScheduledLoader");
        this.delayMillis = delayMillis;
        setPriority(priority);
        // As a daemon, a loader that is still waiting or loading does not keep the JVM running at
        // exit.
        setDaemon(true);
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            if (delayMillis > 0) {
                sleep(delayMillis);
            }
            // The interrupt flag is checked between modules. An interrupt during the delay or a
            // wait ends run through the catch.
            while (!isInterrupted()) {
                // A background scheduler gets up to two seconds for a new name to arrive. Any
                // other scheduler ends the loop as soon as its queue is empty.
                String name = scheduler.isBackground()
                        ? scheduler.next(BACKGROUND_POLL_MILLIS) : scheduler.next();
                if (name == null) {
                    return;
                }
                load(name);
            }
        } catch (InterruptedException e) {
            // asked to stop
        }
    }

    private static void load(String name) {
        try {
            // Passing true initialises the class, so its static setup also runs now rather than on
            // first use.
            Class.forName(name, true, ScheduledLoader.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // a module missing from this installation is simply not preloaded
        }
    }
}
