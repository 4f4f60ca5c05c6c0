package beldetia.alchemist.configbuilder;

import javax.naming.OperationNotSupportedException;

/**
 * Reads the config elements of a configuration.
 */
public interface ConfigurationReader {

    /**
     * @return the elements of the configuration
     */
    ConfigElement[] readConfiguration();

    /**
     * @param groupFilter names of the groups to read
     * @return the elements of the configuration in the given groups
     * @throws OperationNotSupportedException if the reader can not filter
     */
    ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException;
}
