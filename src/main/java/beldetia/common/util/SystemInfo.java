package beldetia.common.util;

import java.io.File;

/**
 * Locations of the settings directories of the running environment.
 */
public interface SystemInfo {

    /** @return the directory of system-wide settings */
    File getSystemSettingsDir();

    /** @return the directory of the user's own settings */
    File getUserSettingsDir();
}
