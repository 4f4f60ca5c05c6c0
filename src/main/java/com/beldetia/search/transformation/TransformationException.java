package com.beldetia.search.transformation;

/**
 * Thrown when a structure transformation fails.
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of Transformer.transform must handle a failed transformation.
     */
    public TransformationException() {
        super();
    }

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransformationException(Throwable cause) {
        super(cause);
    }
}
