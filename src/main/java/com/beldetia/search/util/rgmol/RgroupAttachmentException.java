package com.beldetia.search.util.rgmol;

/**
 * Thrown when the attachment points of an R-group query are inconsistent.
 */
public class RgroupAttachmentException extends Exception {

    /**
     * A fixed serial version. Changing it breaks reading serialized instances written before.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public RgroupAttachmentException() {
        super();
    }

    public RgroupAttachmentException(String message) {
        super(message);
    }

    public RgroupAttachmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public RgroupAttachmentException(Throwable cause) {
        super(cause);
    }
}
