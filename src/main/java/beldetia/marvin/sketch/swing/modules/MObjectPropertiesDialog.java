package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Properties of graphical objects: colour of all of them, line thickness of lines and arrows, and
 * font scale of text boxes. The fields start from the first object of the kind.
 */
public class MObjectPropertiesDialog extends FormDialog {

    private static final long serialVersionUID = 1L;

    private final MObject[] objects;
    private final ColorButton color;
    private JSpinner thickness;
    private JSpinner fontScale;

    public MObjectPropertiesDialog(SketchPanel panel, MObject[] objects) {
        super(panel, "Object Properties");
        this.objects = objects;
        // objects must not be null. With no objects the colour shows "default".
        color = new ColorButton(objects.length > 0 ? objects[0].getColor() : null);
        addRow("Color", color);
        for (MObject o : objects) {
            // Only the first line and the first text box set the starting values. A field stays
            // null when there is no object of its kind.
            if (o instanceof MPolyline && thickness == null) {
                // The value must lie within the range, or SpinnerNumberModel throws: thickness 0
                // to 2, font scale 1 to 200.
                thickness = new JSpinner(new SpinnerNumberModel(((MPolyline) o).getThickness(), 0.0, 2.0, 0.01));
                addRow("Line thickness", thickness);
            }
            if (o instanceof MTextBox && fontScale == null) {
                fontScale = new JSpinner(new SpinnerNumberModel(((MTextBox) o).getFontScale(), 1.0, 200.0, 1.0));
                addRow("Font size", fontScale);
            }
        }
        finish();
    }

    @Override
    protected void apply() {
        for (MObject o : objects) {
            // A null colour leaves each object's colour as it was.
            if (color.getColor() != null) {
                o.setColor(color.getColor());
            }
            if (o instanceof MPolyline && thickness != null) {
                ((MPolyline) o).setThickness(((Number) thickness.getValue()).doubleValue());
            }
            if (o instanceof MTextBox && fontScale != null) {
                ((MTextBox) o).setFontScale(((Number) fontScale.getValue()).doubleValue());
                ((MTextBox) o).clearLines();
            }
        }
        panel.getEditor().historize(false);
    }
}
