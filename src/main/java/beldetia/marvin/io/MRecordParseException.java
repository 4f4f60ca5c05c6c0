package beldetia.marvin.io;

/**
 * Thrown when a record reader cannot split the input into records.
 */
public class MRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The position is transient because it may be any object. It is null after deserialization,
     * though the message still contains it.
     */
    private final transient Object position;

    public MRecordParseException() {
        this(null, null, null);
    }

    public MRecordParseException(String msg) {
        this(null, msg, null);
    }

    public MRecordParseException(String msg, Throwable cause) {
        this(null, msg, cause);
    }

    public MRecordParseException(Throwable cause) {
        // The message is the cause's toString(). A null cause gives a null message.
        this(null, cause == null ? null : cause.toString(), cause);
    }

    /**
     * @param position where the error is (e.g. the reader's position), prefixed to the message
     * @param msg the message
     */
    public MRecordParseException(Object position, String msg) {
        this(position, msg, null);
    }

    private MRecordParseException(Object position, String msg, Throwable cause) {
        super(position == null ? msg : position + ": " + msg, cause);
        this.position = position;
    }

    /** The position given at construction, or null. */
    public Object getPosition() {
        return position;
    }
}
