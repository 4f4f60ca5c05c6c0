package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * Iterates the hits of the enumerants of a query: {@link #nextEnumerant()} moves to the next
 * (standardized) enumerant of the query, {@link #next()} gives its hits in the target one by
 * one, at most the given number per enumerant (0: no limit).
 */
public class QueryEnumerantHitIterator {

    private final SearchEnumerator enumerator;
    private final Standardizer standardizer;
    private final MolSearch searcher;
    private final int maxHitCount;
    private Molecule currentQuery;
    /**
     * A hit fetched by hasNext and not yet handed out by next.
     */
    private SearchHit pending;
    /**
     * Whether findFirstHit has run for the current query and target; later fetches use
     * findNextHit.
     */
    private boolean started;
    /**
     * Hits handed out for the current enumerant, checked against maxHitCount.
     */
    private int hitCount;

    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher) {
        this(enumerator, standardizer, searcher, 0);
    }

    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher, int maxHitCount) {
        this.enumerator = enumerator;
        this.standardizer = standardizer;
        this.searcher = searcher;
        this.maxHitCount = maxHitCount;
    }

    /** Sets the target searched; the hits of the current enumerant start again. */
    public void setTarget(Molecule target) {
        // The current enumerant stays; the next fetch starts again with findFirstHit on the new
        // target.
        searcher.setTarget(target);
        started = false;
        pending = null;
        hitCount = 0;
    }

    /**
     * Moves to the next enumerant of the query.
     *
     * @return false if there are no more enumerants
     */
    public boolean nextEnumerant() {
        if (!enumerator.hasMoreElements()) {
            currentQuery = null;
            return false;
        }
        currentQuery = enumerator.nextElement();
        // The enumerant is standardized in place before the searcher gets it.
        if (standardizer != null) {
            standardizer.standardize(currentQuery);
        }
        searcher.setQuery(currentQuery);
        started = false;
        pending = null;
        hitCount = 0;
        return true;
    }

    /** The current query enumerant, null before the first or after the last one. */
    public Molecule getCurrentQuery() {
        return currentQuery;
    }

    /** Returns true if the current enumerant has a further hit. */
    public boolean hasNext() {
        // Repeated calls fetch only once; the hit is kept until next hands it out.
        if (pending == null) {
            pending = fetch();
        }
        return pending != null;
    }

    /** The next hit of the current enumerant, null if there is none. */
    public Hit next() {
        if (!hasNext()) {
            return null;
        }
        SearchHit h = pending;
        pending = null;
        // A hit is counted only when handed out, so a pending hit does not count against the
        // limit.
        hitCount++;
        return new Hit(h, currentQuery);
    }

    private SearchHit fetch() {
        // No enumerant, or the limit is reached: no search is run. E.g. with a limit of 2, a third
        // fetch gives null.
        if (currentQuery == null || (maxHitCount > 0 && hitCount >= maxHitCount)) {
            return null;
        }
        try {
            SearchHit h = started ? searcher.findNextHit() : searcher.findFirstHit();
            started = true;
            return h;
        } catch (SearchException e) {
            // Rethrown unchecked, so hasNext and next need no throws clause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
