package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the shared executor of background tasks.
 */
public final class WorkUnitManager {

    private static final AtomicInteger threadNumber = new AtomicInteger();
    private static ExecutorService instance;

    private WorkUnitManager() {
    }

    /**
     * Returns the shared executor: an unbounded pool of daemon threads, so tasks may wait for
     * other tasks submitted to it. A new one is created after the previous one was shut down.
     */
    public static synchronized ExecutorService getInstance() {
        // A shut-down pool is replaced, so callers should fetch the executor through this method
        // each time rather than keep it.
        if (instance == null || instance.isShutdown()) {
            instance = Executors.newCachedThreadPool(r -> {
                // Numbers come from a static counter, so they keep rising across replaced pools.
                Thread t = new Thread(r, "WorkUnitManager-" + threadNumber.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        return instance;
    }
}
