package beldetia.marvin.uif.module;

/** A GUI module configuration that cannot be read or used. */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying parser or reflection failure as the cause.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
