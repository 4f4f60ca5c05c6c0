package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.module.GUIModule;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;

/**
 * Lets the user choose which toolbars of the sketcher are shown and whether they have large
 * icons.
 */
public class GUIConfigurationDialog {

    private final GUIModule module;
    private final SketchPanel panel;

    public GUIConfigurationDialog(GUIModule module, SketchPanel panel) {
        this.module = module;
        this.panel = panel;
    }

    /**
     * Shows the dialog and applies the choices if OK is pressed.
     * @return whether OK was pressed
     */
    public boolean showCustomizeDialog() {
        // A LinkedHashMap keeps the toolbar order.
        final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();
        // The box's own text is empty; the row label names it.
        final JCheckBox large = new JCheckBox("", module.getUseLargeIcons());
        // apply reads the boxes only when OK is pressed, so the rows can be added after the dialog
        // is made.
        FormDialog d = new FormDialog(panel, "Customize") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void apply() {
                for (Map.Entry<String, JCheckBox> e : boxes.entrySet()) {
                    panel.setToolbarVisible(e.getKey(), e.getValue().isSelected());
                }
                module.setUseLargeIcons(large.isSelected());
            }
        };
        // Each box starts from the toolbar's current visibility.
        for (String id : panel.getToolbarIDs()) {
            JCheckBox b = new JCheckBox("", panel.isToolbarVisible(id));
            boxes.put(id, b);
            d.addRow("Show toolbar \"" + id + "\"", b);
        }
        d.addRow("Large icons", large);
        d.finish();
        // The dialog is modal, so this blocks until it closes, and isAccepted is read after that.
        d.setVisible(true);
        return d.isAccepted();
    }

    /** Shows the dialog; the choices take effect when OK is pressed. */
    public void showGUIConfigurationDialog() {
        showCustomizeDialog();
    }
}
