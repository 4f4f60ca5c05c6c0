package com.beldetia.descriptors.alignment;

/**
 * Unchecked wrapper of a failure while a shape descriptor is serialized or read back.
 */
public class ShapeGeneratorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * With no message of its own, the message is the cause's toString.
     */
    public ShapeGeneratorException(Throwable cause) {
        super(cause);
    }
}
