package beldetia.marvin.sketch.swing.modules.checker.editors;

import java.awt.Component;

/**
 * A checker editor whose settings component can also be shown alone, without the title and the
 * validation line (for panels that show those themselves).
 */
public abstract class BasicCheckerEditor extends DefaultCheckerEditor {

    /** The settings component alone. */
    public Component getUndecoratedEditorComponent() {
        // This is the same component the full editor puts in its centre; a Swing component has one
        // parent, so adding it elsewhere takes it out of that panel.
        return getCustomComponent();
    }
}
