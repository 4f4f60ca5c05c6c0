package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.modules.TemplateLibraryManagerDialogImpl;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Makes the template library window, owned by the panel's dialog or frame.
 */
public class TemplateDialogFactoryImpl implements TemplateDialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public TemplateLibraryManager createTemplateLibraryDialog() {
        // A dialog owner comes first, so the window stays above a panel shown inside a dialog. A
        // panel that is not set yet throws here.
        Dialog d = panel.getParentDialog();
        if (d != null) {
            return new TemplateLibraryManagerDialogImpl(d, panel);
        }
        Frame f = panel.getParentFrame();
        // With neither a dialog nor a frame, a new Frame becomes the owner.
        return new TemplateLibraryManagerDialogImpl(f != null ? f : new Frame(), panel);
    }
}
