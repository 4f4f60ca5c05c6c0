package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A reusable unit of work run by a {@link ConcurrentProcessor}: the processor hands it one input
 * with {@link #setInput(Object)} and then calls {@link #call()}, on a worker thread. A unit is used
 * by one thread at a time, so it may keep per-thread state (such as its own import or export module).
 */
public interface WorkUnit extends Callable<Object> {

    /**
     * Sets the input processed by the next {@link #call()}.
     */
    void setInput(Object input) throws ExecutionException;
}
