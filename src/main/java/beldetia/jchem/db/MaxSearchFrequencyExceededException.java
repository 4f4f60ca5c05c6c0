package beldetia.jchem.db;

import beldetia.license.LicenseException;
import beldetia.license.LicenseExceptionHandler;

/**  * An exception thrown when searching structures and the search frequency  * per minute of the license is exceeded  *  */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {
    /**
     * Short text passed to the license exception handler; the longer user message comes from
     * getMessage.
     */
    private static final String MAX_SEARCH_FREQUENCY_EXCEEDED =
            "Too many searches in the last minute";
    /**
     * Builds the user-facing message with the licensed limit, e.g. 10 gives "which allows 10
     * searches per minute."
     */
    private static String getMessage(int searchPerMinute) {
        return
                "Too many searches in the last minute.\n" +
                "You have a restrictive JChem Base license\n" +
                "which allows " + searchPerMinute + " searches per minute.\n" +
                "You can purchase a less restrictive or\n" +
                "non-restrictive license if needed.";
    }
    /**     * Creates a new MaxSearchFrequencyExceededException object.     */
    public MaxSearchFrequencyExceededException() {
        super("Maximum number of searches allowed per minute is exceeded. Please try it later.");
    }
    /**     * Creates a new MaxSearchFrequencyExceededException object.     *     * @param message  a message describing the exception     */
    public MaxSearchFrequencyExceededException(String message) {
        super(message);
    }
    /**     * Creates a new MaxSearchFrequencyExceededException object with a     * specified error message and a cause.     *     * @param message  description of the exception     * @param cause    the cause of the exception     */
    public MaxSearchFrequencyExceededException(String message,
            Throwable cause) {
        super(message, cause);
    }
    /**     * Creates a new MaxSearchFrequencyExceededException object.     *     * @param searchPerMinute max number of search allowed per minute     */
    public MaxSearchFrequencyExceededException(int searchPerMinute) {
        // The cause is a LicenseException, so handlers can tell a license limit apart from other
        // search failures.
        this(getMessage(searchPerMinute), new LicenseException(LicenseExceptionHandler
                .getInstance().generateMessage("JChem Base",
                        MAX_SEARCH_FREQUENCY_EXCEEDED)));
    }
}
