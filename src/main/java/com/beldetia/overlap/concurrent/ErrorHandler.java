package com.beldetia.overlap.concurrent;

/**
 * Specifies error handling strategy
 */
public interface ErrorHandler<S> {

    /**
     * Handle error. Can throw custom exeptions
     * @param index Input unit / source index relative to the whole input
     * @param source source where error is occurred
     * @param t Throwable being the cause of the error. The simple {@link Throwable#getMessage()} is suggested to access information about the error.
     * @return The count of units passed to it. Must be at least 1.
     */
    long error(int index, S source, Throwable t);

}
