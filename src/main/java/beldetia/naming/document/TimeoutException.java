package beldetia.naming.document;

import java.io.IOException;

/**
 * Thrown when reading structures from a document takes longer than the timeout of the options.
 */
public class TimeoutException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param elapsed milliseconds spent on the document
     */
    public TimeoutException(long elapsed) {
        // The elapsed milliseconds appear only in the message.
        super("Document to structure timed out after " + elapsed + " ms");
    }
}
