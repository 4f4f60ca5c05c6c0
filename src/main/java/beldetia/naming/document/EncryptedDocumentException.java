package beldetia.naming.document;

import java.io.IOException;

/**
 * Thrown when a document is encrypted (password protected) and cannot be read.
 */
public class EncryptedDocumentException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param documentName the name of the document, or null
     */
    public EncryptedDocumentException(String documentName, Throwable cause) {
        // A null name leaves the message as just "Encrypted document", with no colon.
        super("Encrypted document" + (documentName != null ? ": " + documentName : ""), cause);
    }
}
