package beldetia.marvin.sketch.templates;

/**
 * A template set location that is neither a readable URL, file or resource nor a dictionary.
 */
public class TemplateIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause what went wrong, or null
     * @param location the location that could not be read
     */
    public TemplateIOException(Throwable cause, String location) {
        // The message names the location; the cause may be null. The exception is unchecked, so
        // callers are not forced to catch it.
        super("Cannot read the template set at " + location, cause);
    }
}
