package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;

/**
 * Makes the template library window; the implementation is loaded by name
 * ("sketch.swing.TemplateDialogFactoryImpl").
 */
public interface TemplateDialogFactory {

    /**
     * Must be called before createTemplateLibraryDialog, which reads the panel.
     */
    void setSketchPanel(SketchPanel panel);

    /** A new template library window for the panel (not yet shown). */
    TemplateLibraryManager createTemplateLibraryDialog();
}
