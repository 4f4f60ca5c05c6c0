package beldetia.util.settings.merger;

import java.util.Properties;

/**
 * Lays settings over defaults.
 */
public class PropertiesMerger {

    /** A new set of the defaults with every value of the overrides put over them. */
    public Properties merge(Properties defaults, Properties overrides) {
        // Always a new object, and neither input is changed. A null on either side counts as
        // empty.
        Properties p = new Properties();
        if (defaults != null) {
            p.putAll(defaults);
        }
        if (overrides != null) {
            // Overrides win on equal keys.
            p.putAll(overrides);
        }
        return p;
    }
}
