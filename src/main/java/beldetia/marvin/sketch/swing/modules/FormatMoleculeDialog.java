package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Formats atoms and bonds: their colour, the font size of the atom labels and the bond thickness.
 * The target atoms and bonds (the selection, or the whole structure) are put in a new atom set and
 * a new bond set of the document, which carry the chosen format.
 */
public class FormatMoleculeDialog extends FormDialog {

    private static final long serialVersionUID = 1L;

    private final MoleculeGraph target;
    private final ColorButton atomColor;
    private final ColorButton bondColor;
    private final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(10.0, 4.0, 72.0, 1.0));
    private final JSpinner thickness = new JSpinner(new SpinnerNumberModel(0.1, 0.01, 1.0, 0.01));

    /**
     * @param panel the sketch panel
     * @param target the selected part, or null for the whole structure
     */
    public FormatMoleculeDialog(SketchPanel panel, SelectionMolecule target) {
        super(panel, "Format");
        // A null target means the whole structure, as a graph union.
        this.target = target != null ? target : panel.getEditor().getMol().getGraphUnion();
        MDocument doc = panel.getEditor().getDocument();
        // The fields start from the set of the first atom and the first bond. With none, set 0 is
        // used.
        int aset = this.target.getAtomCount() > 0 ? this.target.getAtom(0).getSetSeq() : 0;
        int bset = this.target.getBondCount() > 0 ? this.target.getBond(0).getSetSeq() : 0;
        atomColor = new ColorButton(doc.getAtomSetColor(aset));
        bondColor = new ColorButton(doc.getBondSetColor(bset));
        MFont f = doc.getAtomSetFont(aset);
        if (f != null) {
            fontSize.setValue(f.getSizeDouble());
        }
        if (doc.getBondSetThickness(bset) > 0) {
            thickness.setValue(doc.getBondSetThickness(bset));
        }
        addRow("Atom color", atomColor);
        addRow("Atom font size", fontSize);
        addRow("Bond color", bondColor);
        addRow("Bond thickness", thickness);
        finish();
    }

    @Override
    protected void apply() {
        MDocument doc = panel.getEditor().getDocument();
        // Each apply takes a new set number, never below 1, so set 0 is not reformatted. The sets
        // used earlier stay in the document.
        int aset = Math.max(doc.getAtomSetSize(), 1);
        int bset = Math.max(doc.getBondSetSize(), 1);
        for (int i = 0; i < target.getAtomCount(); i++) {
            target.getAtom(i).setSetSeq(aset);
        }
        for (int i = 0; i < target.getBondCount(); i++) {
            target.getBond(i).setSetSeq(bset);
        }
        // The sets are formatted only after the atoms and bonds have been moved into them.
        formatSets(doc, aset, bset, atomColor.getColor(), bondColor.getColor(),
                ((Number) fontSize.getValue()).doubleValue(), ((Number) thickness.getValue()).doubleValue());
        panel.getEditor().historize(false);
    }

    /** Gives an atom set and a bond set their colours, atom font size and bond thickness. */
    static void formatSets(MDocument doc, int aset, int bset, Color ac, Color bc, double size,
            double thick) {
        // A null colour leaves the set's colour and colour mode untouched.
        if (ac != null) {
            doc.setAtomSetRGB(aset, ac.getRGB());
            doc.setAtomSetColorMode(aset, 1);
        }
        if (bc != null) {
            doc.setBondSetRGB(bset, bc.getRGB());
            doc.setBondSetColorMode(bset, 1);
        }
        // The font is always plain SansSerif here. FormatMoleculePanel writes its own font
        // afterwards.
        doc.setAtomSetFont(aset, new MFont("SansSerif", java.awt.Font.PLAIN, size));
        doc.setBondSetThickness(bset, thick);
    }
}
