/*
 * Runs pages on a listening executor, hands back their results in submission order, and lets
 * BppManager change limits while it runs. process submits one page per round and then calls fetch
 * until fetch returns null. fetch returns the head page once it is done, returns null when another
 * page may be submitted, and otherwise waits on this monitor. Poker, the setters, unfreeze and
 * kill all call notifyAll to wake that wait. resultsQueue and sourcesAssociated gain and lose
 * entries together, so their heads always describe the same page.
 */
package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Deque;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Batched, Paged, Managed Processor
 */
class ManagedBpp<S,T> {
    /**************************
     * everything in here except in the poker callback will be synchronized on this
     */

    private int pagesize;
    /**
     * Bound on pages in flight. Below it, fetch returns null so another page is submitted instead
     * of waiting for the head.
     */
    private int maxQueueSize;

    /**
     * inputCount grows on submit and outputCount on fetch, so their difference is the number of
     * items still queued.
     */
    private long inputCount = 0;
    private long outputCount = 0;

    /**
     * While set, fetch never returns null to allow a submission, and on an empty queue it blocks
     * until unfrozen.
     */
    private boolean frozen = false;

    private ListeningExecutorService ex;
    private Deque<ListenableFuture<ProcessPage<S,T>>> resultsQueue = new LinkedList<ListenableFuture<ProcessPage<S,T>>>();

    /**
     * Kept so kill can build aborted replacement pages, because a cancelled future cannot yield
     * its page.
     */
    private Queue<ProcessPage<S,T>> sourcesAssociated = new LinkedList<ProcessPage<S,T>>(); //!!! must be synchronized together with the resultsQueue

    /**
     * Registered on the head future so that its completion wakes the wait in fetch.
     */
    private final Poker<ProcessPage<S,T>> poker = new Poker<ProcessPage<S,T>>();


    ManagedBpp(int pagesize, int maxQueueSize, ListeningExecutorService ex) {
        LicenseHandler.getInstance().checkLicense("Overlap");
        this.pagesize = pagesize;
        this.maxQueueSize = maxQueueSize;
        this.ex = ex;
    }

    synchronized boolean isEmpty() {
        return resultsQueue.isEmpty();
    }

    synchronized int getPagesize() {
        return pagesize;
    }

    synchronized void setPageSize(int size) {
        if (size<1) {
            throw new IllegalArgumentException("Illegal pagesize: "+size);
        }
        this.pagesize = size;
    }

    synchronized long getInputCount() {return inputCount;}

    synchronized long getOutputCount() {return outputCount;}

    synchronized int getMaxQueueSize() {
        return maxQueueSize;
    }

    synchronized void setMaxQueueSize(int size) {
        if (size<1) {
            throw new IllegalArgumentException("Illegal max queue size: "+size);
        }
        this.maxQueueSize = size;
        // Wakes a waiting fetch so it rechecks the queue size against the new bound.
        notifyAll();
    }

    synchronized int getCurrentQueueSize() {
        return resultsQueue.size();
    }

    synchronized int getCurrentNonFinishedCount() {
        int ret = 0;
        for (ListenableFuture f : resultsQueue) {
            if (!f.isDone()) ret++;
        }
        return ret;
    }

    synchronized String[] firstPageToStrings() {
        if (resultsQueue.isEmpty()) {
            return new String[] {
                "*** QUEUE IS EMPTY ***"
            };
        }
        // Both queues have matching heads, so this lists the sources of the oldest page.
        return sourcesAssociated.element().getSourcesAsStrings();
    }

    synchronized void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (!this.frozen) {
            // Only unfreezing notifies. Freezing takes effect the next time fetch checks the flag.
            notifyAll();
        }
    }

    synchronized boolean isFrozen() {
        return frozen;
    }

    synchronized void kill(boolean onlyFirst) {
        if (resultsQueue.isEmpty()) {
            throw new NoSuchElementException();
        }
        if (onlyFirst) {
            // The cancelled head is swapped for an already-done failed page, so order is kept.
            // fetch then returns it at once and every item is reported as aborted.
            resultsQueue.removeFirst().cancel(true);
            resultsQueue.addFirst(Futures.immediateFuture(sourcesAssociated.element().createFailedPage()));
        } else {
            for (ListenableFuture<?> f : resultsQueue) {
                f.cancel(true);
            }
            resultsQueue.clear();
            for (ProcessPage<S, T> p : sourcesAssociated) {
                // sourcesAssociated is left as it is, so each replacement still pairs with its
                // page when fetch removes both heads.
                resultsQueue.add(Futures.immediateFuture(p.createFailedPage()));
            }
        }
        // Wakes fetch, which sees a changed head and moves its callback to the new one.
        notifyAll();
    }

    synchronized boolean isFirstPageDone() {
        return resultsQueue.element().isDone();
    }

    synchronized void submit(ProcessPage<S,T> page) {
        inputCount += page.getSourcesCount();
        resultsQueue.add(ex.submit(page));
        sourcesAssociated.add(page);
    }

    /**
     * Fetches the first result of the queue, waiting for it unless more pages can be submitted
     * This is the only place where synchronzied interleaving can occur with the callbacks
     * @param moreSubmitable whether the source has more items to submit
     * @return the first finished page, or null if more pages can be submitted or the queue is empty
     */
    synchronized ProcessPage<S,T> fetch(boolean moreSubmitable) {
        try {
            if (resultsQueue.isEmpty()) {
                while (frozen) wait();
                return null;
            }
            ListenableFuture<ProcessPage<S,T>> next = resultsQueue.element();
            if  (next.isDone()) {
                resultsQueue.remove();
                sourcesAssociated.remove();
                // get does not block because the future is done. A failed future surfaces below as
                // an IllegalStateException.
                final ProcessPage<S, T> ret = next.get();
                outputCount += ret.getSourcesCount();
                return ret;
            } else {
                // Example: maxQueueSize 4, two pages queued, head still running and more input:
                // returns null so a third page is submitted.
                if (!frozen && moreSubmitable) {
                    if (resultsQueue.size() < maxQueueSize) {
                        return null;
                    }
                }
                Futures.addCallback(next, poker);
                while (true) {
                    if (next.isDone()) {
                        resultsQueue.remove();
                        sourcesAssociated.remove();
                        final ProcessPage<S, T> ret = next.get();
                        outputCount += ret.getSourcesCount();
                        return ret;
                    }
                    if (!frozen && moreSubmitable) {
                        if (resultsQueue.size() < maxQueueSize) {
                            return null;
                        }
                    }
                    wait(); //next must be also changed during killing all
                    // kill may have replaced the head. The callback moves to the new head, or its
                    // completion would never end this wait.
                    if (next != resultsQueue.element()) {
                        next = resultsQueue.element();
                        Futures.addCallback(next, poker);
                    }
                }
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the run as a cancellation.
            throw new CancellationException();
        }
    }

    /**
     * The pagesize is read under the same lock as fetch, so a size set through the MBean applies
     * to the next page.
     */
    void process(BppFrontend<S,T> frontend) {
        int lastPagesize = getPagesize();
        while (true) {
            if (frontend.hasNext()) {
                final ProcessPage<S,T> page = frontend.nextPage(lastPagesize);
                submit(page);
            } else {
                // The loop ends only when the source is exhausted and no page is queued.
                if (isEmpty()) {
                    return;
                }
            }
            // Read once per round. Finished heads are drained, and processResult runs outside the
            // lock, so handler work does not hold the monitor.
            final boolean fhn = frontend.hasNext();
            while (true) {
                final ProcessPage<S,T> nextResult;
                synchronized (this) {
                    nextResult = fetch(fhn);
                    lastPagesize = getPagesize();
                }
                if (nextResult==null) {
                    break;
                }
                frontend.processResult(nextResult);
            }
        }
    }

    class Poker<V> implements FutureCallback<V> {

        /**
         * Runs on whatever thread completes the future, so it must take the monitor before
         * notifying.
         */
        void poke() {
            synchronized (ManagedBpp.this) {
                ManagedBpp.this.notifyAll();
            }
        }

        @Override
        public void onSuccess(V result) {
            poke();
        }

        @Override
        public void onFailure(Throwable t) {
            poke();
        }
    };
}
