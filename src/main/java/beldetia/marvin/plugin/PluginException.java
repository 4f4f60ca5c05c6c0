package beldetia.marvin.plugin;

/**
 * A calculator plugin cannot work: bad parameters, an unsupported molecule or a failed
 * calculation.
 */
public class PluginException extends Exception {

    /** The error is in the parameters given to the plugin. */
    public static final int PARAMETER_ERROR = 3;

    /**
     * 0 means no kind was given; only the (message, errorType) constructor sets another value.
     */
    private int errorType = 0;

    public PluginException() {
        super();
    }

    public PluginException(String message) {
        super(message);
    }

    /**
     * @param errorType the kind of error, e.g. {@link #PARAMETER_ERROR}
     */
    public PluginException(String message, int errorType) {
        super(message);
        this.errorType = errorType;
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }

    /** The kind of error given at construction, 0 if none was given. */
    public int getErrorType() {
        return errorType;
    }
}
