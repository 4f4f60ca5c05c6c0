package beldetia.hitdisplay.pipeline;

/**
 * A pipeline element that changes each hit fragment of its source, one by one.
 */
public abstract class AbstractPipelineTransformatorElement extends AbstractPipeLineElement<HitFragment> {

    protected AbstractPipeLineElement<HitFragment> source;

    /** Makes the given element the source of this one and returns this element. */
    public AbstractPipelineTransformatorElement attach(AbstractPipeLineElement<HitFragment> source) {
        this.source = source;
        return this;
    }

    /** Changes (or replaces) the fragment. */
    protected abstract HitFragment process(HitFragment fragment);

    @Override
    public boolean hasNext() {
        // Each source fragment gives exactly one fragment out, so the source decides whether there
        // is more.
        return source.hasNext();
    }

    @Override
    public HitFragment getNext() {
        HitFragment f = source.getNext();
        // A null from the source is passed on without calling process.
        return f == null ? null : process(f);
    }
}
