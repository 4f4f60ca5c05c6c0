package beldetia.hitdisplay.pipeline;

/**
 * A pipeline element that makes any number of elements from each element of its source;
 * subclasses give them one by one in {@link #loadNextElement()} (null when there are no more),
 * pulling new source elements into {@link #baseHit} as needed.
 *
 * @param <T> the element type
 */
public abstract class AbstractPipelineEnumeratorElement<T> extends AbstractPipeLineElement<T> {

    protected AbstractPipeLineElement<T> source;
    protected T baseHit;
    /**
     * The element loaded by hasNext and not yet handed out; null means none is loaded.
     */
    private T next;

    /** Makes the given element the source of this one and returns this element. */
    public AbstractPipelineEnumeratorElement<T> attach(AbstractPipeLineElement<T> source) {
        this.source = source;
        return this;
    }

    /** The next element, null if there are no more. */
    protected abstract T loadNextElement();

    @Override
    public boolean hasNext() {
        // A null from loadNextElement means the end, so a null element cannot be passed on. Each
        // later call asks loadNextElement again.
        if (next == null) {
            next = loadNextElement();
        }
        return next != null;
    }

    @Override
    public T getNext() {
        if (!hasNext()) {
            return null;
        }
        T e = next;
        next = null;
        return e;
    }
}
