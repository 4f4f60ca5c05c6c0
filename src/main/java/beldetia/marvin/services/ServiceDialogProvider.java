package beldetia.marvin.services;

import java.awt.Component;
import java.awt.Dialog;

/**
 * Creates the dialog in which a service is called and its result shown.
 * The implementation is chosen by {@link ServiceDescriptorTools#getDefaultServiceDialogProvider()}.
 */
public interface ServiceDialogProvider {

    /**
     * Creates the dialog of the given service.
     * @param parent the component the dialog belongs to (e.g. the sketch panel giving the input)
     * @param descriptor the service
     * @return a new dialog, not yet visible
     */
    Dialog getDialog(Component parent, ServiceDescriptor descriptor);
}
