/*
 * Ready-made ErrorHandler strategies. The one here turns any failed item into an
 * IllegalStateException that carries the item's index, its text and the cause.
 */
package com.beldetia.overlap.concurrent;

public final class ErrorHandlers {

    private ErrorHandlers() {

    }

    public static <S> ErrorHandler<S> errorPropagatingHandler() {
        return new ErrorHandler<S>() {
            @Override
            public long error(int i, S s, Throwable t) {
                throw new IllegalStateException(
                        "At source " + i + " (" + s.toString() + "): " + t.getMessage(),
                        t);
            }
        };
    }
}
