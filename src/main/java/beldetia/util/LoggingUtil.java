package beldetia.util;

import java.util.logging.Logger;

/**
 * Gives the {@code java.util.logging} loggers of the program's classes and subsystems.
 */
public final class LoggingUtil {

    private LoggingUtil() {
    }

    /** The logger named after the class. */
    public static Logger getLogger(Class<?> cls) {
        // Loggers are shared by name, so this is the same logger as getLogger(cls.getName()).
        return Logger.getLogger(cls.getName());
    }

    /** The logger of the given name, e.g. {@code "cxl.license.install"}. */
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
