package beldetia.alchemist.configbuilder;

import java.awt.Component;

/**
 * Editor of the settings of a {@link ConfigElement}, shown by the
 * configuration builder for the selected element.
 */
public interface ConfigElementEditor {

    /**
     * @param value the element to edit
     * @return the component editing the element
     */
    Component getEditorComponent(ConfigElement value);

    /**
     * @return the element being edited
     */
    ConfigElement getEditorValue();
}
