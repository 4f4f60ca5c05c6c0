package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.List;

/**
 * A container of result contexts.
 */
interface ResultContainer {
    /**
     * Get all the results.
     * @return A list of result contexts.
     */
    List<ResultContext> getResults();

    /**
     * Refreshes the content with a new list of ResultContext-s.
     * @param contextList the new result contexts
     */
    void totalRefresh(List<ResultContext> contextList);

    /**
     * Adds a result context.
     *
     * @param ctx    Context of result.
     * @throws InterruptedException                          if an 'interrupt' signal is received during the search.
     * @throws MaxResultCountReachedException                if max result count is reached.
     */
    void add(ResultContext ctx) throws InterruptedException, MaxResultCountReachedException;

    /**
     * Sets the exception that occurred during search.
     * @param e the error
     */
    void setError(Throwable e);

    /**
     * Stops hit collecting.
     */
    void stop();

    /**
     * Stops the collecting abruptly.
     */
    void stopAbruptly();

    /**
     * Returns whether this cdId was already added to the container.
     */
    boolean isAdded(int cdId);

    /**
     * Sets the max result count.
     * @param maxResultCount the maximum number of results, not positive for no limit
     */
    void setMaxResultCount(int maxResultCount);

    /**
     * Adds a non-hit result context.
     *
     * @param ctx    Context of result.
     * @throws InterruptedException                          if an 'interrupt' signal is received during the search.
     * @throws MaxResultCountReachedException                if max result count is reached.
     */
    void addNonHit(ResultContext ctx) throws InterruptedException, MaxResultCountReachedException;

    /**
     * Get all the non-hit results.
     * @return A list of non-hit result contexts.
     */
    List<ResultContext> getNonHits();

    /**
     * Checks whether non-hits are collected.
     * @return true if non-hits are collected
     */
    boolean isNonHitCollected();
    
    /**
     * Sets whether non-hits are collected.
     * @param isCollected whether non-hits are collected
     */
    void setNonHitCollected(boolean isCollected);

    /**
     * Checked signal thrown by add when the result limit is reached, and used to stop collecting.
     */
    class MaxResultCountReachedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

}
