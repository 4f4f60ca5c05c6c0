/*
 * A Launch that can also take an error handler before launching.
 */
package com.beldetia.overlap.concurrent;

public interface OptErrorH<S> extends Launch {

    Launch withErrorHandler(ErrorHandler<S> handler);
}
