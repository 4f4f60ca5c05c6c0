package beldetia.util;

/**
 * A task that can be asked to stop.
 */
public interface Cancelable {

    /** Asks the task to stop as soon as it can. */
    void cancel();

    /** True once {@link #cancel()} was called. */
    boolean isCanceled();
}
