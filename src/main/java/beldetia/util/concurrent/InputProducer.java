package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * The input of a {@link ConcurrentProcessor}. Its methods are called from a single thread, the
 * processor's feeder, and may block until input arrives.
 *
 * @param <T> the input type
 */
public interface InputProducer<T> {

    /**
     * Returns true if there is more input; may block until that is known.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the next input.
     */
    T getNext() throws InterruptedException, ExecutionException;
}
