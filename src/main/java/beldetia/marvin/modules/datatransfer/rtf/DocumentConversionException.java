package beldetia.marvin.modules.datatransfer.rtf;

/**
 * Exception thrown by the converter if RTF file and the document can not be converted
 * one into the other
 * @see DocumentConverter
 *
 */
public class DocumentConversionException extends Exception {

	/**
	 * Creates the exception
	 * @param cause exception thrown by the RTF editor
	 */
	public DocumentConversionException(Throwable cause) {
		// The original failure is kept as the cause.
		super(cause);
	}

}
