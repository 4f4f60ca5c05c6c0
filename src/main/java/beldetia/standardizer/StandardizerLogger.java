package beldetia.standardizer;

import java.util.logging.Logger;

/**
 * Holds the logger shared by the standardizer classes.
 */
public final class StandardizerLogger {
    /** Name of the shared standardizer logger. */
    public static final String LOGGER_NAME = "beldetia.standardizer";

    /**
     * Logger.getLogger returns one logger per name, so configuring LOGGER_NAME anywhere affects
     * this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    private StandardizerLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
