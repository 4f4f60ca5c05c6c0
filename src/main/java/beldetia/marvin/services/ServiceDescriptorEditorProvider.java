package beldetia.marvin.services;

import java.util.Set;

/**
 * Tells which kinds of {@link ServiceDescriptor} can be edited and gives their editors.
 * Implementations need a public no-argument constructor; see
 * {@link ServiceDescriptorTools#getServiceDescriptorEditorProvider(String)}.
 */
public interface ServiceDescriptorEditorProvider {

    /**
     * @return the descriptor classes that have an editor
     */
    Set<Class<ServiceDescriptor>> getSupportedDescriptors();

    /**
     * Creates a new editor for the given kind of descriptor.
     * @param descriptorClass one of the {@link #getSupportedDescriptors() supported} classes
     * @return a new editor, or null if the class is not supported
     */
    ServiceDescriptorEditor<ServiceDescriptor> getEditor(Class<ServiceDescriptor> descriptorClass);
}
