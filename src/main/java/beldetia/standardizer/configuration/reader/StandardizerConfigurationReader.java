package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.util.DotfileUtil;

/**
 * Interface for classes that parse {@link StandardizerConfiguration}s.
 *
 */
public interface StandardizerConfigurationReader {

    /** Path of user standardizer configuration file */
    static final String USER_STANDARDIZERS_CONFIG_PATH =
            DotfileUtil.getDotFile("/standardizers.xml").getAbsolutePath();

    /** The path of the default standardizers configuration, which is stored in an XML */
    static final String DEFAULT_STANDARDIZERS_CONFIG_PATH = "/beldetia/standardizer/resource/default.xml";

    /**
     * Returns a {@link StandardizerConfiguration} which is parsed from the pre-set input.
     * @return a {@link StandardizerConfiguration} instance
     */
    StandardizerConfiguration getConfiguration();

    /**
     * Sets the path of the config file containing the configuration.
     * @param path
     */
    void setPath(String path);

}
