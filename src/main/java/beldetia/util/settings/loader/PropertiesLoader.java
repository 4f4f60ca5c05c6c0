package beldetia.util.settings.loader;

import beldetia.util.DotfileUtil;
import beldetia.util.settings.SettingsSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads settings as properties and drops the values their validators refuse.
 */
public class PropertiesLoader {

    private final Map<String, PropertyValidator> validators;

    /** @param validators the validator of each key (keys without one are kept as read) */
    public PropertiesLoader(Map<String, PropertyValidator> validators) {
        this.validators = validators;
    }

    /**
     * Reads the properties of a source.
     * @return the valid properties (empty when the source has none), or null if reading failed
     */
    public Properties load(SettingsSource source) {
        Properties p = new Properties();
        // A null source or null stream gives empty properties rather than null. Null is kept for a
        // failed read.
        InputStream in = source != null ? source.toInputStream() : null;
        if (in == null) {
            return p;
        }
        // The stream is closed here even when load() fails, since the caller of toInputStream()
        // owns it.
        try (InputStream s = in) {
            p.load(s);
        } catch (IOException e) {
            return null;
        }
        validateProperties(p);
        return p;
    }

    /** Removes the values that their validator refuses. */
    public void validateProperties(Properties p) {
        // stringPropertyNames() returns a set not backed by p, so removing keys inside the loop is
        // allowed.
        for (String key : p.stringPropertyNames()) {
            // Only keys with a validator can be dropped. Keys whose values are not strings are
            // never checked.
            PropertyValidator v = validators.get(key);
            if (v != null && !v.isValidProperty(p.getProperty(key))) {
                p.remove(key);
            }
        }
    }

    /** The directory of the user's own settings files (the user's Marvin directory). */
    public File getCWD() {
        return DotfileUtil.getDotDir();
    }
}
