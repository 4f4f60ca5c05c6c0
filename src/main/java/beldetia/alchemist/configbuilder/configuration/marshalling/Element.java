package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.io.Serializable;

/**
 * Castor-style bean of one config element entry: its identifier, the
 * ConfigElement class, the editor class, and search tags.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifier of the entry in the configuration.
     */
    private String id;
    private String className;
    private String editorClass;
    /**
     * Space-separated; for example, "sort filter" holds the two tags "sort" and "filter".
     */
    private String tags;

    /**
     * Public no-argument constructor, as Castor needs to create the bean.
     */
    public Element() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the ConfigElement class name
     */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return the ConfigElementEditor class name, or null for none
     */
    public String getEditorClass() {
        return editorClass;
    }

    public void setEditorClass(String editorClass) {
        this.editorClass = editorClass;
    }

    /**
     * @return search tags separated by spaces, or null
     */
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
