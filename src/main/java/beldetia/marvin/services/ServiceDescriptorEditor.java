package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * Graphical editor of one kind of {@link ServiceDescriptor}.
 * <p>
 * The editor component fires "EditorValid" property changes (Boolean) when the edited
 * configuration becomes valid or invalid; the property change support of the editor fires
 * "PreferredName" and "PreferredDescription" when the editor can suggest a name or a description
 * for the service.
 * </p>
 *
 * @param <T> the kind of descriptor edited
 */
public interface ServiceDescriptorEditor<T extends ServiceDescriptor> {

    /**
     * @return the component of the editor
     */
    JComponent getEditor();

    /**
     * Builds a new descriptor from the content of the editor.
     * @return the new descriptor, or null if the content is not valid
     */
    T getDescriptor();

    /**
     * Shows the given descriptor in the editor; null clears the editor.
     * @param descriptor the descriptor to edit
     */
    void setDescriptor(T descriptor);

    /**
     * @return whether the content of the editor makes a valid descriptor
     */
    boolean isValid();

    /**
     * @return the property change support firing the "PreferredName" and "PreferredDescription" changes
     */
    PropertyChangeSupport getPropertyChangeSupport();
}
