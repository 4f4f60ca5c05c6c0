package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import com.google.common.collect.Lists;

import java.util.BitSet;
import java.util.List;

/**
 * A list-based implementation of ResultContainer with only "add" capabilities.
 * A fully prepared list of hits can be set by calling the {@code totalRefresh()} method. Nevertheless, it is usually
 * used in NOT-refresh mode where results are added to the end of this list continuously during search.
 */
class ResultContainerList implements ResultContainer {
    private final List<ResultContext> results;
    private final List<ResultContext> resultsNonHit;
    private final BitSet hitBitSet;
    private int maxResultCount;
    private boolean hitBitSetAvailable;
    private volatile boolean stopped;
    private boolean isCollected = false;

    public ResultContainerList() {
        results = Lists.newArrayList();
        resultsNonHit = Lists.newArrayList();
        hitBitSet = new BitSet();
        hitBitSetAvailable = true;
        stopped = false;
    }

    /**
     * Initializes ResultContainerList to a new list result contexts. The old result list is overwritten. The list of
     * new result contexts is the browsable list of hits.
     * @param contextList   used to init this list.
     */
    @Override
    public synchronized void totalRefresh(List<ResultContext> contextList) {
        // Replaces all hits; after this the cdId bit set is no longer maintained, so isAdded must
        // not be called.
        results.clear();
        results.addAll(contextList);
        hitBitSet.clear();
        hitBitSetAvailable = false;
    }


    @Override
    public synchronized List<ResultContext> getResults() {
        // Returns a copy so callers can iterate while the search keeps adding.
        return Lists.newArrayList(results);
    }

    @Override
    public synchronized void add(ResultContext ctx) throws MaxResultCountReachedException {
        // Hits arriving after stop are dropped silently instead of raising an error.
        if (stopped) {
            return;
        }
        // The limit is checked before adding, so exactly maxResultCount hits are kept and the next
        // add throws.
        if (maxResultCount > 0 && results.size() >= maxResultCount) {
            throw new MaxResultCountReachedException();
        }
        results.add(ctx);
        if (hitBitSetAvailable) {
            hitBitSet.set(ctx.getCdId());
        }
    }

    @Override
    public void setError(Throwable e) {
    }

    @Override
    public synchronized void stop() {
        stopped = true;
    }

    @Override
    public void stopAbruptly() {
        this.stop();
    }

    @Override
    public synchronized boolean isAdded(int cdId) {
        // Valid only before totalRefresh, which stops maintaining the bit set.
        assert hitBitSetAvailable;
        return hitBitSet.get(cdId);
    }

    @Override
    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    @Override
    public synchronized void addNonHit(ResultContext ctx) throws InterruptedException, MaxResultCountReachedException {
        // Non-hits are never limited and are still accepted after stop.
        resultsNonHit.add(ctx);
    }

    @Override
    public List<ResultContext> getNonHits() {
        return Lists.newArrayList(resultsNonHit);
    }

    @Override
    public boolean isNonHitCollected() {
        return isCollected;
    }

    @Override
    public void setNonHitCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

}
