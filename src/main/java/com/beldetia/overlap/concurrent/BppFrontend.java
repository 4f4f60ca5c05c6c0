/*
 * Splits the source iterator into numbered pages and sends finished pages back to the handlers and
 * the progress observer. nextPage takes up to pagesize items and stamps each page with the global
 * index of its first item. processResult reports a finished page, adds the returned unit count to
 * progress, and ends the run by throwing when the observer is cancelled.
 */
package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.beldetia.calculations.common.SubProgressObserver;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;

class BppFrontend<S,T> {
    private final Iterator<S> source;
    /**
     * Running index of the next item to take from the source. With pagesize 3 and 7 items, pages
     * start at 0, 3 and 6, and the last page holds one item.
     */
    private int nextIndex = 0;
    private final Function<S,T> process;
    private final ErrorHandler<S> error;
    private final ResultHandler<S,T> target;
    private final SubProgressObserver po;

    BppFrontend(SubProgressObserver po, Iterator<S> source, Function<S,T> process, ErrorHandler<S> error, ResultHandler<S,T> target) {
        LicenseHandler.getInstance().checkLicense("Overlap");
        this.source = source;
        this.process = process;
        this.error = error;
        this.target = target;
        this.po = po;
    }

    ProcessPage<S, T> nextPage(int pagesize) {
        // Throws here, because ProcessPage rejects an empty list, so callers check hasNext first.
        if (!source.hasNext()) {
            throw new NoSuchElementException();
        }
        final int firstIndex = nextIndex;
        final List<S> nextBatch = new ArrayList<S>(pagesize);
        for (int i=0; i<pagesize && source.hasNext(); i++) {
            nextBatch.add(source.next());
            nextIndex++;
        }
        return new ProcessPage<S, T>(firstIndex, nextBatch, process);
    }

    void processResult(ProcessPage<S,T> result) {
        final long w = result.reportResults(error, target);
        po.worked(w);
        if (po.isCancelled()) {
            throw new CancellationException();
        }
    }

    boolean hasNext() {
        return source.hasNext();
    }
}
