package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.SelectionMolecule;

/**
 * Formats the selection: the colour of the selected graphical objects and, when atoms or bonds are
 * selected too, their colour (through a new atom set and bond set of the document).
 */
public class FormatDialog extends FormDialog {

    private static final long serialVersionUID = 1L;

    private final MObject[] objects;
    private final SelectionMolecule mol;
    private final ColorButton color;

    /**
     * @param panel the sketch panel
     * @param objects the selected graphical objects
     * @param mol the selected atoms and bonds, or null
     */
    public FormatDialog(SketchPanel panel, MObject[] objects, SelectionMolecule mol) {
        super(panel, "Format");
        // Null objects are treated as an empty array.
        this.objects = objects != null ? objects : new MObject[0];
        this.mol = mol;
        // The field starts from the first object's colour, or "default" when there are no objects.
        color = new ColorButton(this.objects.length > 0 ? this.objects[0].getColor() : null);
        addRow("Color", color);
        finish();
    }

    @Override
    protected void apply() {
        // With no colour chosen nothing changes, and historize is not called.
        if (color.getColor() == null) {
            return;
        }
        for (MObject o : objects) {
            o.setColor(color.getColor());
        }
        if (mol != null && !mol.isEmpty()) {
            MDocument doc = panel.getEditor().getDocument();
            // The new set number is getAtomSetSize, never below 1, so set 0 is not taken. A size
            // of 0 gives 1; a size of 3 gives 3.
            int aset = Math.max(doc.getAtomSetSize(), 1);
            int bset = Math.max(doc.getBondSetSize(), 1);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setSetSeq(aset);
            }
            for (int i = 0; i < mol.getBondCount(); i++) {
                mol.getBond(i).setSetSeq(bset);
            }
            doc.setAtomSetRGB(aset, color.getColor().getRGB());
            // Colour mode 1 is set together with the RGB, as formatSets does.
            doc.setAtomSetColorMode(aset, 1);
            doc.setBondSetRGB(bset, color.getColor().getRGB());
            doc.setBondSetColorMode(bset, 1);
        }
        panel.getEditor().historize(false);
    }
}
