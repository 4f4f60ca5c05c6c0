package beldetia.marvin.sketch.swing.templates;

/**
 * The template library window.
 */
public interface TemplateLibraryManager {

    /** Sets the size of the template thumbnails in pixels. */
    void setTemplateLabelSize(int size);
}
