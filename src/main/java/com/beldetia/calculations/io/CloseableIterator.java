/*
 * An Iterator that also releases an underlying resource on close and can map its elements to
 * another type.
 */
package com.beldetia.calculations.io;

import com.google.common.base.Function;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, Closeable {

    @Override
    void close() throws IllegalStateException;

    <U> CloseableIterator<U> transform(Function<T, U> transformation);

}
