package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.semantics.FormatDependentSearchSemanticsFactory;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.sss.search.timeout.TimeLimits;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the searchers {@link BaseMolSearchCore} chooses from: it holds the query and target
 * stacks, the options, the additional matchers and the time limit. Hits are given in the atom
 * indexes of the {@link MolStack.LayerName#SEARCHER_ORIG_INPUT} layers.
 */
public abstract class ExtendedSearcherBase {

    /**
     * Never null after setTimeLimit: a null limit is stored as TimeLimits.NONE, so checkTime can
     * call isExpired without a check.
     */
    protected MolStack queryMolStack;
    protected MolStack targetMolStack;
    protected MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    protected SearchSemanticsFactory searchSemanticsFactory = new FormatDependentSearchSemanticsFactory();
    protected TimeLimit timeLimit = TimeLimits.NONE;
    protected final List<MoleculeMatcher> matchers = new ArrayList<>();
    /**
     * Volatile so a stop() called on another thread is seen by the thread running the search.
     */
    protected volatile boolean stopped;

    /** Adds a matching rule checked on every hit. */
    public void addMatcher(MoleculeMatcher matcher) {
        matchers.add(matcher);
    }

    public void setQueryMolStack(MolStack molStack) {
        queryMolStack = molStack;
    }

    public void setTargetMolStack(MolStack molStack) {
        targetMolStack = molStack;
    }

    public void setSearchOptions(MolSearchOptions options) {
        searchOptions = options;
    }

    public void setSearchSemanticsFactory(SearchSemanticsFactory factory) {
        searchSemanticsFactory = factory;
    }

    public void setTimeLimit(TimeLimit limit) {
        timeLimit = limit == null ? TimeLimits.NONE : limit;
    }

    /** Stops the search; the running call returns no more hits. */
    public void stop() {
        stopped = true;
    }

    /** Returns true if the query has at least one hit in the target. */
    public boolean isMatching() throws SearchException {
        // findFirstHit restarts the enumeration, so this call resets any findNextHit sequence in
        // progress.
        return findFirstHit() != null;
    }

    /** Restarts the hit enumeration and returns the first hit, null if there is none. */
    public abstract SearchHit findFirstHit() throws SearchException;

    /** Returns the next hit, null when there are no more. */
    public abstract SearchHit findNextHit() throws SearchException;

    /**
     * Returns the stereo relations the hit depends on: for each matched target atom with a
     * parity, "r"/"s"-like keys are not computed here; the table maps "atom:index" to whether the
     * atom's parity is odd.
     */
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        Hashtable<String, Boolean> result = new Hashtable<>();
        // With no target or no hit the table is empty, never null.
        if (targetMolStack == null || hit == null) {
            return result;
        }
        beldetia.struc.Molecule t = targetMolStack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        for (int ti : hit) {
            // Negative entries and indexes past the target's atom count are skipped.
            if (ti >= 0 && ti < t.getAtomCount()) {
                int p = t.getLocalParity(ti);
                // Only parities 1 and 2 are recorded; an atom 5 with parity 1 gives "atom:5" ->
                // true, with parity 2 it gives false.
                if (p == 1 || p == 2) {
                    result.put("atom:" + ti, p == 1);
                }
            }
        }
        return result;
    }

    /** Throws if the search was stopped or ran out of time (when the options ask for it). */
    protected boolean checkTime() throws SearchException {
        // A stop gives false without throwing, even when the options ask for an exception on
        // timeout.
        if (stopped) {
            return false;
        }
        if (timeLimit.isExpired()) {
            if (searchOptions.isThrowExceptionOnTimeout()) {
                throw new SearchException("Search timeout");
            }
            return false;
        }
        return true;
    }
}
