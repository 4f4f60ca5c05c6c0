package beldetia.marvin.services;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes service descriptors into a configuration that a {@link ServiceDescriptorReader} reads back.
 * Implementations need a public no-argument constructor; see
 * {@link ServiceDescriptorTools#getServiceDescriptorWriter(String)}.
 */
public interface ServiceDescriptorWriter {

    /**
     * Writes the descriptors and closes the stream.
     * @param descriptors the descriptors to write
     * @param output the stream of the configuration
     * @throws IllegalStateException if the configuration cannot be written
     */
    void writeServiceDescriptors(List<ServiceDescriptor> descriptors, OutputStream output);
}
