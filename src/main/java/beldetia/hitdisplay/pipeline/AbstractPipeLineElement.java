package beldetia.hitdisplay.pipeline;

/**
 * An element of the hit display pipeline: a source of elements that later elements pull.
 *
 * @param <T> the element type
 */
public abstract class AbstractPipeLineElement<T> {

    /** Returns true if there is a further element. */
    public abstract boolean hasNext();

    /** The next element, null if there is none. */
    public abstract T getNext();
}
