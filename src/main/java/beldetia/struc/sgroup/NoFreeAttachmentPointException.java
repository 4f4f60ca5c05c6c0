package beldetia.struc.sgroup;

/**
 * Thrown when a bond should be attached to an S-group atom that has no free attachment point.
 */
public class NoFreeAttachmentPointException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * It extends RuntimeException, so methods that throw it need not declare it.
     */
    public NoFreeAttachmentPointException() {
        super();
    }

    public NoFreeAttachmentPointException(String message) {
        super(message);
    }

    public NoFreeAttachmentPointException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoFreeAttachmentPointException(Throwable cause) {
        super(cause);
    }
}
