package com.beldetia.util.sizeinfo;

/**
 * Thrown when the instrumentation agent that measures object sizes cannot be attached.
 */
public class InstrumentationException extends Exception {

    /**
     * A fixed serial version. Changing it breaks reading serialized instances written before.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public InstrumentationException() {
        super();
    }

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstrumentationException(Throwable cause) {
        super(cause);
    }
}
