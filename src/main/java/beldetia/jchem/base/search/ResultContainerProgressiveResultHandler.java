/*
 * Adapts a progressive result handler to the ResultContainer contract. Hits are forwarded to the
 * handler, while a local bit set records their cdIds for isAdded. Refreshing the hit list and
 * collecting non-hits are not supported.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.BitSet;
import java.util.List;

/**
 * ResultContainer which forwards results to a progressive result handler.
 */
class ResultContainerProgressiveResultHandler implements ResultContainer {
    private GeneralProgressiveResultHandler progressiveResultHandler;
    private final BitSet hitBitSet;
    private int maxResultCount;

    public ResultContainerProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        this.progressiveResultHandler = progressiveResultHandler;
        this.hitBitSet = new BitSet();
    }

    @Override
    public synchronized List<ResultContext> getResults() {
        return progressiveResultHandler.getAllResults();
    }

    @Override
    public synchronized void add(ResultContext ctx) throws InterruptedException, ResultContainer.MaxResultCountReachedException {
        // Hits that arrive while the handler reports itself inactive are dropped silently, with no
        // error.
        if (!progressiveResultHandler.isActive()) {
            return;
        }
        // The limit is checked against the handler's full result list, and zero or less means no
        // limit; with a limit of 10 and 10 results, the next add throws.
        if (maxResultCount > 0 && progressiveResultHandler.getAllResults().size() >= maxResultCount) {
            throw new MaxResultCountReachedException();
        }
        progressiveResultHandler.add(ctx);
        // The bit is set only after the handler accepted the hit, so a hit whose forwarding threw
        // is not reported by isAdded; a negative cdId makes BitSet throw
        // IndexOutOfBoundsException.
        hitBitSet.set(ctx.getCdId());
    }

    @Override
    public void setError(Throwable e) {
        progressiveResultHandler.setError(e);
    }

    @Override
    public void stop() {
        progressiveResultHandler.stop();
    }

    @Override
    public void stopAbruptly() {
        progressiveResultHandler.stopAbruptly();
    }

    @Override
    public synchronized boolean isAdded(int cdId) {
        return hitBitSet.get(cdId);
    }

    @Override
    public void totalRefresh(List<ResultContext> ctx) {
        throw new UnsupportedOperationException("Refreshing hit list is not supported in progressive mode.");
    }

    @Override
    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    @Override
    public void addNonHit(ResultContext ctx) throws InterruptedException, MaxResultCountReachedException {
        throw new UnsupportedOperationException("Not supported for progressive mode.");
    }

    @Override
    public List<ResultContext> getNonHits() {
        throw new UnsupportedOperationException("Not supported for progressive mode.");
    }

    @Override
    public boolean isNonHitCollected() {
        // Non-hits are never collected in progressive mode, so this is always false and
        // setNonHitCollected accepts only false.
        return false;
    }

    @Override
    public void setNonHitCollected(boolean isCollected) {
        if (isCollected) {
            throw new UnsupportedOperationException("Cannot be set to true for progressive mode.");
        }        
    }


}
