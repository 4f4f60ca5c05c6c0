package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Turns a "take the next element" source into a thread-safe hasNext/getNext iteration, the
 * methods of {@link beldetia.util.concurrent.InputProducer}. Subclasses implement
 * {@link #removeNext()}, which returns {@link #POISON} at the end of the input.
 */
public abstract class ConcurrentIteratorAdapter {

    /** Returned by {@link #removeNext()} at the end of the input. */
    public static final Object POISON = new Object();

    /** The element fetched by hasNext, or null. */
    private Object next;
    private boolean ended;

    /**
     * Takes the next element from the source, or returns {@link #POISON} if there are no more.
     */
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;

    /**
     * Returns true if there are more elements; fetches the next one if needed.
     */
    public synchronized boolean hasNext() throws InterruptedException, ExecutionException {
        // Null means nothing is fetched yet, so a source must not return null as an element; once
        // ended is set, removeNext is never called again.
        if (next == null && !ended) {
            next = removeNext();
            // POISON is compared by identity and is never handed out by getNext.
            if (next == POISON) {
                next = null;
                ended = true;
            }
        }
        return !ended;
    }

    /**
     * Returns the next element.
     * @throws NoSuchElementException if there are no more
     */
    public synchronized Object getNext() throws InterruptedException, ExecutionException {
        // The lock is reentrant, so the check and the take form one atomic step for each caller.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object o = next;
        next = null;
        return o;
    }
}
