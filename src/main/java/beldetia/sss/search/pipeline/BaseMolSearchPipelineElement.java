package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * One element of the search pipeline {@link beldetia.sss.search.BaseMolSearch} builds: each
 * element prepares the query or target stack, or filters or maps the hits, and passes the work
 * on to the element it wraps; the innermost one is {@link beldetia.sss.search.BaseMolSearchCore}.
 */
public interface BaseMolSearchPipelineElement {

    /**
     * An element may push layers onto the stack before passing it on, so inner elements can see a
     * different top layer.
     */
    void setQueryMolStack(MolStack molStack);

    void setTargetMolStack(MolStack molStack);

    void setPreMatcher(PreMatchMatcher preMatcher);

    /** Returns the next hit (in the indexes of the stacks as given to this element), null at the end. */
    SearchHit findNextHit() throws SearchException;

    /** Restarts the hit enumeration. */
    void reset();

    /**
     * Called to end a search in progress.
     */
    void stop();

    Molecule getMatchingQuery();

    Molecule getMatchingTarget();

    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit);
}
