package beldetia.marvin.sketch.swing.modules.propertyeditor;

import java.util.Map;
import java.util.Set;

/**
 * Uniform access to the properties of the object a property editor dialog edits.
 */
public interface PropertyContainer {

    /** The properties as key-value entries. */
    Set<Map.Entry<String, Object>> propertySet();

    int propertyCount();

    /** The value of a key, or null. */
    Object getProperty(String key);

    /**
     * The molecule container stores values that are not MProp as string properties, and null as an
     * empty string.
     */
    void putProperty(String key, Object value);

    void clearProperties();
}
