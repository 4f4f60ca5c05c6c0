/*
 * Produces the cartesian product of several streams as lists, one element per stream in stream
 * order, with the last stream varying fastest. Each level keeps the last stream as a replayable
 * suffix and hands the earlier streams to a nested instance, so N streams form a chain of N
 * levels. Each source is read once, and the suffix values are replayed from memory for each later
 * prefix combination.
 */
package com.beldetia.convoy.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterate over all combinations of items from multiple collections.
 *
 */
public class CombinatorialIterator<T> implements Iterator<List<T>> {


    // The prefixIterator is used to build a cartesian product of N lists
    // by recursively calling itself.
    private final CombinatorialIterator<T> prefixIterator;
    private final RewindableIterator<T> suffix;
    /**
     * The current combination, made of a prefix list from the nested level plus one suffix
     * element; it is null until the first multi-stream next().
     */
    private List<T> lastItem;

    /**
     * Rewindable iterator implementation. The first iteration fills a cache,
     * later iterations read from that memory store.
     */
    private static class RewindableIterator<T> implements Iterator<T> {
        private Iterator<T> iterator;
        private final List<T> cache = new ArrayList<T>();
        private boolean cacheRead = false;

        public RewindableIterator(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public T next() {
            T data = iterator.next();
            // Once reset switches to the cache, values are not added again, so the cache holds
            // each source value exactly once.
            if (!cacheRead) {
                cache.add(data);
            }
            return data;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void reset() {
            // An empty cache means the source produced nothing, so the exhausted iterator is kept
            // and hasNext stays false.
            if (!cache.isEmpty()) {
                cacheRead = true;
                iterator = cache.iterator();
            }
        }
    }

    public CombinatorialIterator(List<Iterator<T>> dataStream) {
        if (dataStream == null || dataStream.isEmpty()) {
            throw new IllegalArgumentException("At least one data stream is required");
        }
        if (dataStream.size() == 1) {
            suffix = new RewindableIterator<T>(dataStream.get(0));
            prefixIterator = null;
        } else {
            List<Iterator<T>> stream = new ArrayList<Iterator<T>>();
            stream.addAll(dataStream);
            suffix = new RewindableIterator<T>(stream.remove(stream.size() - 1));
            prefixIterator = new CombinatorialIterator<T>(stream);
        }
    }

    @Override
    public boolean hasNext() {
        // The second branch covers an exhausted suffix whose cached values can be replayed under
        // another prefix combination.
        return (suffixHasNext() && (prefixIterator == null || lastItem != null || prefixIterator.hasNext()))
                || (prefixIterator != null && !suffix.cache.isEmpty() && prefixIterator.hasNext());
    }

    @Override
    public List<T> next() {
        if (prefixIterator == null) {
            return nextOnSingleStream();
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // With streams [a,b] and [1,2], prefix [a] gives [a,1] and swapping the tail gives [a,2].
        // The suffix then runs out, so prefix [b] is fetched and the replayed cache gives [b,1]
        // and [b,2].
        if (lastItem == null || !suffixHasNext()) {
            lastItem = prefixIterator.next();
            suffix.reset();
        } else {
            lastItem.remove(lastItem.size() - 1);
        }
        lastItem.add(suffix.next());
        // A copy is returned because lastItem is changed in place on the next call.
        return new ArrayList<T>(lastItem);
    }

    private List<T> nextOnSingleStream() {
        if (!suffixHasNext()) {
            throw new NoSuchElementException();
        }
        List<T> prefix = new ArrayList<T>();
        prefix.add(suffix.next());
        return prefix;
    }

    private boolean suffixHasNext() {
        return suffix.hasNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
