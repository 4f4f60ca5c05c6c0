package beldetia.marvin.services;

import java.io.InputStream;
import java.util.List;

/**
 * Reads service descriptors from a configuration, as written by a {@link ServiceDescriptorWriter}.
 * Implementations need a public no-argument constructor; see
 * {@link ServiceDescriptorTools#getServiceDescriptorReader(String)}.
 */
public interface ServiceDescriptorReader {

    /**
     * Reads the descriptors of a configuration. The stream is closed.
     * A service that cannot be set up here (its classes are missing) is listed as unavailable.
     * @param input the configuration
     * @return the descriptors in the order of the configuration; empty if the configuration
     *         cannot be read
     */
    List<ServiceDescriptor> readServiceDescriptors(InputStream input);
}
