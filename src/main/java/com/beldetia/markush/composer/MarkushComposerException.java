/*
 * Checked exception thrown by the composer for rejected input and, wrapping the cause, for runtime
 * failures during composition.
 */
package com.beldetia.markush.composer;

public final class MarkushComposerException extends Exception {

    private static final long serialVersionUID = -2685742235452455118L;

    public MarkushComposerException() {
        super();
    }

    public MarkushComposerException(String s) {
        super(s);
    }

    public MarkushComposerException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MarkushComposerException(Throwable cause) {
        super(cause);
    }

}
