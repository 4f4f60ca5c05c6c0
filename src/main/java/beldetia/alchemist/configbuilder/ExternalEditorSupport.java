package beldetia.alchemist.configbuilder;

/**
 * A config element that can also be edited in a larger, external editor that
 * replaces the builder's main view (editor mode "external") until switched
 * back ("default"). Mode changes are announced as the property "Editormode".
 */
public interface ExternalEditorSupport {

    /**
     * @return the class name of the external {@link ConfigElementEditor}
     */
    String getExternalEditorClassName();

    /**
     * @param editorMode "default" or "external"
     */
    void setEditorMode(String editorMode);

    /**
     * @param externalEditor the external editor instance made for the element
     */
    void setExternalEditor(ConfigElementEditor externalEditor);
}
