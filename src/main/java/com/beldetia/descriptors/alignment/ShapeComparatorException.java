package com.beldetia.descriptors.alignment;

/**
 * Unchecked wrapper of a failure of the 3D alignment behind a shape comparison.
 */
public class ShapeComparatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * With no message of its own, the message is the cause's toString.
     */
    public ShapeComparatorException(Throwable cause) {
        super(cause);
    }
}
