package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MFont;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Document-wide drawing settings: the colour and label font size of the default atom set and the
 * colour and thickness of the default bond set, which every atom and bond without its own format
 * uses.
 */
public class DocumentSettings extends FormDialog {

    private static final long serialVersionUID = 1L;

    private final SketchCanvas canvas;
    private final MDocument doc;
    private final ColorButton atomColor;
    private final ColorButton bondColor;
    /**
     * Font size runs from 4 to 72 with a default of 10. Thickness runs from 0.01 to 1 with a
     * default of 0.1.
     */
    private final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(10.0, 4.0, 72.0, 1.0));
    private final JSpinner thickness = new JSpinner(new SpinnerNumberModel(0.1, 0.01, 1.0, 0.01));

    public DocumentSettings(SketchPanel panel, SketchCanvas canvas, MDocument doc) {
        super(panel, "Document Settings");
        this.canvas = canvas;
        this.doc = doc;
        atomColor = new ColorButton(doc.getAtomSetColor(0));
        bondColor = new ColorButton(doc.getBondSetColor(0));
        MFont f = doc.getAtomSetFont(0);
        // A set 0 without a font keeps the default size of 10.
        if (f != null) {
            fontSize.setValue(f.getSizeDouble());
        }
        // A zero or negative thickness keeps the default of 0.1.
        if (doc.getBondSetThickness(0) > 0) {
            thickness.setValue(doc.getBondSetThickness(0));
        }
        addRow("Atom color", atomColor);
        addRow("Atom font size", fontSize);
        addRow("Bond color", bondColor);
        addRow("Bond thickness", thickness);
        finish();
    }

    @Override
    protected void apply() {
        // Set 0 is formatted in place, so every atom and bond still in set 0 changes. A null
        // colour leaves that set's colour as it was. Font size and thickness are always written.
        FormatMoleculeDialog.formatSets(doc, 0, 0, atomColor.getColor(), bondColor.getColor(),
                ((Number) fontSize.getValue()).doubleValue(), ((Number) thickness.getValue()).doubleValue());
        panel.getEditor().historize(false);
        canvas.repaint();
    }
}
