/*
 * Static factories that give plain iterators the CloseableIterator contract. wrap adds either a
 * close that does nothing or one that closes a given Closeable. wrapTransformed derives the
 * iterator from the source itself and ties closing to that source. transform puts a mapping over
 * another CloseableIterator and passes hasNext, remove and close through to it, so closing the
 * outermost of chained transforms closes the innermost resource.
 */
package com.beldetia.calculations.io;

import com.google.common.base.Function;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

public final class CloseableIterators {

    private CloseableIterators() { }


    public static <S extends Closeable, T> CloseableIterator<T> wrapTransformed(
            final S source,
            Function<? super S, Iterator<T>> transformation) {

        // The transformation runs once, eagerly, when this method is called; afterwards only
        // closing the returned iterator closes the source.
        final Iterator<T> ti = transformation.apply(source);
        return wrap(ti, source);
    }


    public static <T, U> CloseableIterator<U> transform(
            final CloseableIterator<T> i,
            final Function<T, U> transformation) {

        return new CloseableIterator<U>() {
            @Override
            public void close() {
                i.close();
            }

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public U next() {
                // Mapping is lazy: the function runs on each call to next, once per element, and
                // its results are not cached.
                return transformation.apply(i.next());
            }

            @Override
            public void remove() {
                i.remove();
            }

            @Override
            public <V> CloseableIterator<V> transform(Function<U, V> transformation) {
                return CloseableIterators.transform(this, transformation);
            }
        };
    }


    public static <T> CloseableIterator<T> wrap(Iterator<T> i) {
        final Iterator<T> ti = i;

        return new CloseableIterator<T>() {
            @Override
            public void close() { }

            @Override
            public boolean hasNext() {
                return ti.hasNext();
            }

            @Override
            public T next() {
                return ti.next();
            }

            @Override
            public void remove() {
                ti.remove();
            }

            @Override
            public <U> CloseableIterator<U> transform(Function<T, U> transformation) {
                return CloseableIterators.transform(this, transformation);
            }
        };
    }


    public static <T> CloseableIterator<T> wrap(Iterator<T> i, final Closeable c) {
        final Iterator<T> ti = i;

        return new CloseableIterator<T>() {
            @Override
            public void close() {
                try {
                    c.close();
                } catch (IOException e) {
                    // The checked IOException is rethrown unchecked so that close fits the
                    // interface, which declares only IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return ti.hasNext();
            }

            @Override
            public T next() {
                return ti.next();
            }

            @Override
            public void remove() {
                ti.remove();
            }

            @Override
            public <U> CloseableIterator<U> transform(Function<T, U> transformation) {
                return CloseableIterators.transform(this, transformation);
            }
        };
    }

}
