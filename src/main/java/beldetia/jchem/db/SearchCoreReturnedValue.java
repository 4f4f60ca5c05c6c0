/*
 * Pairs the result contexts of a search run with the Throwable it ended with; either may be null,
 * and toString prints "null" for a missing part.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.List;

public class SearchCoreReturnedValue {

    private final List<ResultContext> results;
    private final Throwable exception;

    public SearchCoreReturnedValue(List<ResultContext> results, Throwable exception) {
        this.results = results;
        this.exception = exception;
    }

    public List<ResultContext> getResults() {
        return results;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "results: " + (results == null ? "null" : results.toString()) +
                ", exception: " + (exception == null ? "null" : exception.toString());
    }
}
