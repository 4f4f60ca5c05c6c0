package beldetia.marvin.sketch.swing;

import java.util.LinkedList;

/**
 * Queue of module class names waiting to be loaded by a {@link ScheduledLoader}. A name is kept
 * once: putting it again leaves it where it is, {@link #putHigher(String)} moves it to the front.
 */
public class Scheduler {

    private final LinkedList<String> queue = new LinkedList<String>();
    private final boolean background;

    /** A scheduler for modules the user asked to preload. */
    public Scheduler() {
        this(false);
    }

    /**
     * @param background true for the scheduler of modules loaded in the background; such a loader
     *        keeps waiting for new names instead of stopping when the queue runs empty
     */
    public Scheduler(boolean background) {
        this.background = background;
    }

    public boolean isBackground() {
        return background;
    }

    /** Appends a module name unless it is already waiting; null is ignored. */
    public synchronized void put(String module) {
        if (module != null && !queue.contains(module)) {
            queue.addLast(module);
            // Wakes a loader that is blocked in next(long).
            notifyAll();
        }
    }

    /** Moves a module name to the front of the queue, adding it if it is not waiting yet. */
    public synchronized void putHigher(String module) {
        if (module != null) {
            // Removing the name first keeps it in the queue at most once.
            queue.remove(module);
            queue.addFirst(module);
            notifyAll();
        }
    }

    /** Takes the next module name, or null if none is waiting. */
    public synchronized String next() {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    /**
     * Waits at most the given time for a module name to arrive.
     * @return the next name, or null if none came
     */
    public synchronized String next(long timeoutMillis) throws InterruptedException {
        // There is only one wait. A notify, the timeout or a spurious wakeup all return here, and
        // null comes back if the queue is still empty.
        if (queue.isEmpty()) {
            wait(timeoutMillis);
        }
        return next();
    }
}
