package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * A pipeline element that passes every call to the element it wraps; subclasses override the
 * calls they take part in.
 */
public abstract class AbstractDelegatorSearchElement implements BaseMolSearchPipelineElement {

    protected final BaseMolSearchPipelineElement delegate;

    protected AbstractDelegatorSearchElement(BaseMolSearchPipelineElement delegate) {
        // Every call not overridden goes straight to this element.
        this.delegate = delegate;
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        delegate.setQueryMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        delegate.setTargetMolStack(molStack);
    }

    @Override
    public void setPreMatcher(PreMatchMatcher preMatcher) {
        delegate.setPreMatcher(preMatcher);
    }

    /**
     * Subclasses that override this get inner hits from delegate.findNextHit(), not super.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        return delegate.findNextHit();
    }

    @Override
    public void reset() {
        // Subclasses with state clear it and then call super.reset(), so the inner elements
        // restart too.
        delegate.reset();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public Molecule getMatchingQuery() {
        return delegate.getMatchingQuery();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate.getMatchingTarget();
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return delegate.getStereoMatchingDirections(hit);
    }
}
