package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.util.List;

import javax.swing.JComponent;

/**
 * Edits the arguments of a service. The editor component fires a "serviceArgument" property
 * change when an argument is changed, added or removed. Instances come from
 * {@link ArgumentEditorFactory}.
 */
public interface ServiceArgumentEditor {

    /**
     * @return the component of the editor (a JTable for the editors of the factory)
     */
    JComponent getEditor();

    /**
     * @return the edited arguments, in order
     */
    List<ServiceArgument<?>> getServiceArguments();

    /**
     * Replaces the edited arguments.
     * @param arguments the arguments to edit
     */
    void setServiceArguments(List<ServiceArgument<?>> arguments);

    /**
     * @return whether every argument is complete and valid
     */
    boolean hasValidArguments();
}
