package beldetia.alchemist.configbuilder;

import java.io.IOException;

/**
 * Writes config elements as a configuration.
 */
public interface ConfigurationWriter {

    /**
     * @param elements the elements of the configuration, in order
     * @throws IOException if writing fails
     */
    void writeConfiguration(ConfigElement[] elements) throws IOException;
}
