package com.beldetia.calculations.io;

import com.google.common.base.Function;

/** Sink conversions. */
final class CloseableSinks {

    private CloseableSinks() {
    }

    /** A sink of U that passes each element converted on to the target. */
    static <U, T> CloseableSink<U> transform(final CloseableSink<T> target, final Function<U, T> transformation) {
        return new CloseableSink<U>() {
            @Override
            public void put(U item) {
                target.put(transformation.apply(item));
            }

            @Override
            public void close() {
                // Closing the converting sink closes the target, so only one of them needs
                // closing.
                target.close();
            }

            @Override
            public <V> CloseableSink<V> transform(Function<V, U> t) {
                // The new sink converts V to U, and then this sink converts U to T.
                return CloseableSinks.transform(this, t);
            }
        };
    }
}
