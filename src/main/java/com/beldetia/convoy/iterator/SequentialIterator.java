/*
 * Advances all streams in lockstep, yielding one list per step with one entry per stream in
 * constructor order. A stream that has run out repeats its final value until every stream is
 * exhausted, and those final values are kept in a map keyed by the iterator.
 */
package com.beldetia.convoy.iterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterating over data streams sequentially. Using the last known value of finished
 * streams in the output.
 *
 */
public class SequentialIterator<T> implements Iterator<List<T>> {

    private static final String DATA_STREAM_REQUIRED = "At least one data stream is required";
    private final List<Iterator<T>> dataStream;
    private final Map<Iterator<T>, T> lastItem = new HashMap<Iterator<T>, T>();

    public SequentialIterator(List<Iterator<T>> dataStream) {
        if (dataStream == null || dataStream.isEmpty()) {
            throw new IllegalArgumentException(DATA_STREAM_REQUIRED);
        }
        // Copies the list so later changes to the caller's list do not alter the set of streams.
        this.dataStream = new ArrayList<Iterator<T>>(dataStream);
    }

    public SequentialIterator(Iterator<T>... dataStream) {
        if (dataStream == null || dataStream.length == 0) {
            throw new IllegalArgumentException(DATA_STREAM_REQUIRED);
        }
        this.dataStream = new ArrayList<Iterator<T>>();
        for (Iterator<T> iterator : dataStream) {
            this.dataStream.add(iterator);
        }
    }

    @Override
    public boolean hasNext() {
        for (Iterator<T> stream : dataStream) {
            if (stream.hasNext()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        List<T> result = new ArrayList<T>();
        for (Iterator<T> stream : dataStream) {
            if (stream.hasNext()) {
                T data = stream.next();
                result.add(data);
                // Records the value only when it is the stream's last, so the map holds entries
                // just for finished streams.
                if (!stream.hasNext()) {
                    lastItem.put(stream, data);
                }
            } else {
                // A stream that was empty from the start has no entry, so its slot is null. For
                // example, streams [a,b,c] and [1] give [a,1], [b,1], [c,1].
                result.add(lastItem.get(stream));
            }
        }
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
