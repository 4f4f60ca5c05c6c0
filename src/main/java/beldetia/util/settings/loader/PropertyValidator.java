package beldetia.util.settings.loader;

/**
 * Tells whether a value is acceptable for one setting.
 */
public interface PropertyValidator {

    /**
     * Returning false makes PropertiesLoader remove the key.
     */
    boolean isValidProperty(String value);
}
