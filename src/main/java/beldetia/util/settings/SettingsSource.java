package beldetia.util.settings;

import java.io.InputStream;

/**
 * Where settings are read from.
 */
public interface SettingsSource {

    /** A new stream of the settings, or null if there are none; the caller closes it. */
    InputStream toInputStream();
}
