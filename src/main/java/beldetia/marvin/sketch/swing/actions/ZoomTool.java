/*
 * Provides an editable combo box for choosing the zoom. Its items are rebuilt from ZoomModel
 * whenever the box counts them, its text follows the panel's scale property through a weakly held
 * listener, and user selections are forwarded to ZoomModel.setSelectedItem. An updating flag on
 * the combo model stops programmatic selections, made on scale changes or during rebuilds, from
 * being fed back as new zoom requests. getTool builds the box and registers the listener only on
 * its first call.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ZoomTool {


    private static final String TOOLTIP = "Zoom Level";
    /**
     * Sizes the box for a four-digit percentage with its sign; its length, 5, also sets the
     * editor's column count.
     */
    private static final String PROTOTYPE_VALUE = "9999%";

    private SketchPanel panel;
    private ZoomModel zoomModel;

    private JComboBox comboBox;
    private Model comboBoxModel;


    public ZoomTool(SketchPanel panel) {
        this.panel = panel;
        zoomModel = new ZoomModel(panel, MolPainterCommon.DEFAULT_PAINT_SCALE);
        comboBoxModel = new Model(zoomModel);
    }

    public JComponent getTool() {
        if (comboBox == null) {
            comboBox = createTool();
            // Registered together with creating the box, so it is added once; scaleChanged then
            // shows the current zoom immediately.
            panel.addPropertyChangeListener(new ScaleHandler(this, panel));
            scaleChanged();
        }
        return comboBox;
    }


    private JComboBox createTool() {
        JComboBox result = new JComboBox(comboBoxModel) {

            @Override
            public Dimension getMaximumSize() {
                // Returning the preferred size keeps layouts that honour maximum size from
                // stretching the box.
                return super.getPreferredSize();
            }

            // refreshes the item list each time the items are queried
            @Override
            public int getItemCount() {
                if (dataModel instanceof Model) {
                    Model dm = (Model)dataModel;
                    // Skips rebuilding while a rebuild or a programmatic selection is in progress,
                    // so a count queried during those steps uses the current list.
                    if (!dm.isUpdating()) {
                        dm.update();
                    }
                }
                return super.getItemCount();
            }
        };

        result.setToolTipText(TOOLTIP);
        result.setAlignmentX(0);
        result.setAlignmentY(0.5f);
        result.setPrototypeDisplayValue(PROTOTYPE_VALUE);

        // When the editor component is replaced, its column count and tooltip are applied again.
        result.addPropertyChangeListener("editor", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                JComboBox box = (JComboBox)evt.getSource();
                configureEditor(box);
            }
        });

        result.setEditable(true);
        result.addItemListener(new ItemHandler());
        result.putClientProperty(this, this);

        configureEditor(result);

        return result;
    }

    
    private void scaleChanged() {
        if (comboBoxModel.isUpdating()) {
            return;
        }
        // The flag makes the item event caused by this selection return early in
        // selectedItemChanged, and the finally block clears it even if selection throws.
        comboBoxModel.setUpdating(true);
        try {
            comboBox.setSelectedItem(zoomModel.getSelectedItem());
        } finally {
            comboBoxModel.setUpdating(false);
        }
    }


    private void selectedItemChanged() {

        if (comboBoxModel.isUpdating()) {
            return;
        }

        // An empty selection shows the current scale again instead of zooming.
        if (comboBox.getSelectedItem() == null) {
            scaleChanged();
            return;
        }

        zoomModel.setSelectedItem(comboBox.getSelectedItem().toString());
    }


    private static class Model extends DefaultComboBoxModel {

        private boolean updating;
        private ZoomModel zoomModel;

        public Model(ZoomModel zoomModel) {
            this.zoomModel = zoomModel;
        }

        public boolean isUpdating() {
            return updating;
        }

        public void setUpdating(boolean b) {
            updating = b;
        }

        public void update() {
            // Marked as updating so the selection events fired while rebuilding do not trigger a
            // zoom; the previous selection is put back afterwards.
            updating = true;
            try {
                Object selected = getSelectedItem();
                removeAllElements();
                String[] values = zoomModel.getItems();
                for (int i = 0; i < values.length; i++) {
                    addElement(values[i]);
                }
                setSelectedItem(selected);
            } finally {
                updating = false;
            }
        }
    }

    private static void configureEditor(JComboBox box) {
        // Only a text field editor is adjusted; other editor components are left unchanged.
        if (box.getEditor() != null && box.getEditor().getEditorComponent() instanceof JTextField) {
            JTextField field = (JTextField)box.getEditor().getEditorComponent();
            field.setColumns(PROTOTYPE_VALUE.length());
            field.setToolTipText(TOOLTIP);
        }
    }

    private static class ScaleHandler extends WeakPropertyChangeListener {

        public ScaleHandler(ZoomTool target, SketchPanel source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // A null property name means any property may have changed, so it is treated like a
            // scale change.
            if (evt.getPropertyName() == null || "scale".equals(evt.getPropertyName())) {
                ((ZoomTool)target).scaleChanged();
            }
        }
    }

    private class ItemHandler implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only SELECTED events act, so the paired DESELECTED event does not cause a second
            // zoom.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                selectedItemChanged();
            }
        }
    }
}
