/*
 * A page of consecutive source items and their outputs. call runs on the executor and fills
 * results with one entry per source. problems gets one entry per failed item, in order.
 * reportResults walks the results, sends each null to the error handler with the next problem and
 * every other value to the result handler, each with index firstSourceIndex+i, and returns the sum
 * of their counts.
 */
package com.beldetia.overlap.concurrent;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

class ProcessPage<S,T> implements Callable<ProcessPage<S,T>> {


    private final int firstSourceIndex;
    private final List<S> sources;

    private final List<T> results;
    private final List<Throwable> problems;

    private final Function<S,T> process;

    ProcessPage(int firstSourceIndex, List<S> sources, Function<S,T> process) {
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Empty sources not allowed");
        }
        this.firstSourceIndex = firstSourceIndex;
        this.sources = sources;
        this.process = process;
        this.results = new ArrayList<T>(sources.size());
        this.problems = new ArrayList<Throwable>();
    }

    ProcessPage(int firstSourceIndex, List<S> sources) {
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Empty sources not allowed");
        }
        this.firstSourceIndex = firstSourceIndex;
        this.sources = sources;
        this.process = new Function<S, T>() {
            @Override
            public T apply(S input) {
                throw new UnsupportedOperationException();
            }
        };
        this.results = new ArrayList<T>(sources.size());
        // Builds an aborted page in which every item has a null result and the same shared
        // CancellationException.
        this.problems = new ArrayList<Throwable>(sources.size());
        final Exception e = new CancellationException("Page aborted");
        for (int i=0; i<sources.size(); i++) {
            results.add(null);
            problems.add(e);
        }
    }

    @Override
    public ProcessPage<S,T> call() throws Exception {
        // A page runs only once. A second call, or a call on a failed page, finds results already
        // filled.
        if (!results.isEmpty()) {
            throw new IllegalStateException();
        }
        for (S s : sources) {
            try {
                final T r = process.apply(s);
                // Null marks a failure in results, so a null output is recorded as a problem.
                if (r==null) {
                    throw new IllegalStateException();
                }
                results.add(r);
            } catch (RuntimeException e) {
                results.add(null);
                problems.add(e);
            }
        }
        return this;
    }

    ProcessPage<S,T> createFailedPage() {
        return new ProcessPage<S, T>(firstSourceIndex, sources);
    }

    int getSourcesCount() {
        return sources.size();
    }

    String[] getSourcesAsStrings() {
        final String[] ret = new String[sources.size()];
        for (int i=0; i<ret.length; i++) {
            ret[i] = sources.get(i).toString();
        }
        return ret;
    }

    long reportResults(ErrorHandler<S> processError, ResultHandler<S,T> target) {
        // Refuses a page that has not run.
        if (results.size()!=sources.size()) {
            throw new IllegalStateException();
        }
        long ret = 0;
        int ne = 0;
        for (int i=0; i<results.size(); i++) {
            final T r = results.get(i);
            final S s = sources.get(i);
            if (r==null) {
                // ne walks problems on its own because problems has entries only for failures. For
                // results [a, null, b, null], problems 0 and 1 are used.
                ret += processError.error(firstSourceIndex+i, s, problems.get(ne++));
            } else {
                ret += target.result(firstSourceIndex+i, s, r);
            }
        }
        return ret;
    }

}
