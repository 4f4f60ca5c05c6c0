package com.beldetia.overlap.concurrent;

import com.google.common.base.Function;

import java.util.Iterator;

/**
 * Multi-threaded, batched, paged, parallel processor
 */
public interface Processor {
    <S,T> OptErrorH<S> process(Iterator<S> source, Function<S,T> process, ResultHandler<S,T> target);
}
