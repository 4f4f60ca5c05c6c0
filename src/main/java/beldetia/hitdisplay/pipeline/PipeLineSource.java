package beldetia.hitdisplay.pipeline;

/**
 * The start of a pipeline: gives one element.
 *
 * @param <T> the element type
 */
public class PipeLineSource<T> extends AbstractPipeLineElement<T> {

    private T element;

    public PipeLineSource(T element) {
        this.element = element;
    }

    @Override
    public boolean hasNext() {
        return element != null;
    }

    @Override
    public T getNext() {
        T e = element;
        // Cleared after the first call, so later calls return null. A source built with null is
        // empty from the start.
        element = null;
        return e;
    }
}
