package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The fields of a molecule format (atom label font name, style and size, atom colour, bond
 * thickness and colour) and their application to atoms and bonds: the given selection, or the
 * whole structure. Loading a journal style fills the fields and applies them.
 */
public class FormatMoleculePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * The order is used in apply: index 1 is bold, 2 is italic and 3 is bold italic.
     */
    private static final String[] STYLES = {"plain", "bold", "italic", "bold italic"};

    private final SketchPanel panel;
    private final SelectionMolecule target;
    private final JTextField fontName = new JTextField("SansSerif", 12);
    private final JComboBox<String> fontStyle = new JComboBox<String>(STYLES);
    private final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(10.0, 4.0, 72.0, 1.0));
    /**
     * Both colour buttons start at "default". A null colour leaves the set's colour unchanged.
     */
    private final FormDialog.ColorButton fontColor = new FormDialog.ColorButton(null);
    private final JSpinner thickness = new JSpinner(new SpinnerNumberModel(0.1, 0.01, 1.0, 0.01));
    private final FormDialog.ColorButton bondColor = new FormDialog.ColorButton(null);

    /**
     * @param panel the sketch panel
     * @param target the atoms and bonds to format, or null for the whole structure
     * @param objects selected graphical objects (not formatted here), or null
     */
    public FormatMoleculePanel(SketchPanel panel, SelectionMolecule target, MObject[] objects) {
        // Two columns of label and field, with as many rows as needed.
        super(new GridLayout(0, 2, 4, 4));
        this.panel = panel;
        this.target = target;
        add(new JLabel("Font"));
        add(fontName);
        add(new JLabel("Font style"));
        add(fontStyle);
        add(new JLabel("Font size"));
        add(fontSize);
        add(new JLabel("Atom color"));
        add(fontColor);
        add(new JLabel("Bond thickness"));
        add(thickness);
        add(new JLabel("Bond color"));
        add(bondColor);
    }

    /**
     * Fills the fields from a journal style and applies them.
     * @param style "plain", "bold", "italic" or "bold italic"
     */
    public void loadAttributePanel(String name, String style, Double size, Color color, Double bondThickness,
            Color bColor) {
        fontName.setText(name);
        // style must not be null. A value not in STYLES leaves the current selection unchanged.
        fontStyle.setSelectedItem(style.toLowerCase());
        // size and bondThickness must not be null, because JSpinner rejects a null value.
        fontSize.setValue(size);
        fontColor.setColor(color);
        thickness.setValue(bondThickness);
        bondColor.setColor(bColor);
        // The loaded style is applied straight away.
        apply();
    }

    /** Gives the target atoms and bonds a new atom set and bond set with the format of the fields. */
    public void apply() {
        MDocument doc = panel.getEditor().getDocument();
        // A null target means the whole structure, taken again on every apply.
        MoleculeGraph g = target != null ? target : panel.getEditor().getMol().getGraphUnion();
        // Each apply takes a new set number, never below 1, so set 0 is not reformatted.
        int aset = Math.max(doc.getAtomSetSize(), 1);
        int bset = Math.max(doc.getBondSetSize(), 1);
        for (int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setSetSeq(aset);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            g.getBond(i).setSetSeq(bset);
        }
        // formatSets writes a plain SansSerif font, which is replaced just below.
        FormatMoleculeDialog.formatSets(doc, aset, bset, fontColor.getColor(), bondColor.getColor(),
                ((Number) fontSize.getValue()).doubleValue(), ((Number) thickness.getValue()).doubleValue());
        int s = fontStyle.getSelectedIndex();
        // Maps a STYLES index to AWT style bits: 3 gives BOLD|ITALIC, and -1 (no selection) gives
        // plain.
        int awt = (s == 1 || s == 3 ? Font.BOLD : 0) | (s == 2 || s == 3 ? Font.ITALIC : 0);
        doc.setAtomSetFont(aset, new MFont(fontName.getText().trim(), awt, ((Number) fontSize.getValue()).doubleValue()));
        panel.repaint();
    }
}
