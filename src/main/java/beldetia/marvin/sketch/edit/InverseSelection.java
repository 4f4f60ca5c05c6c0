package beldetia.marvin.sketch.edit;

import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Inverts the selection of a document: what was selected (atoms, bonds, graphical objects) is
 * unselected and the rest is selected; the selection document is rebuilt accordingly.
 */
public class InverseSelection {
    private final MDocument doc;
    private final MSelectionDocument selection;

    public InverseSelection(MDocument doc, MSelectionDocument selection) {
        this.doc = doc;
        this.selection = selection;
    }

    public void invoke() {
        // The graph union is used, so atoms of every member graph are inverted, not just the main
        // one.
        MoleculeGraph g = doc.getMainMoleculeGraph().getGraphUnion();
        // The items to select are gathered before anything is cleared, since clearing resets the
        // isSelected flags that decide them.
        List<MolAtom> toSelect = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (!a.isSelected()) {
                toSelect.add(a);
            }
        }
        List<MObject> objects = new ArrayList<MObject>();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // The structure object itself is skipped, because its atoms are inverted one by one
            // above.
            if (!(o instanceof MChemicalStruct) && !o.isSelected()) {
                objects.add(o);
            }
        }
        // Both the selection document and every flag are reset, so only the gathered items end up
        // selected.
        selection.clear();
        for (int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setSelected(false);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (!(o instanceof MChemicalStruct)) {
                o.setSelected(false);
            }
        }
        MoleculeGraph sel = selection.getMainMoleculeGraph();
        for (MolAtom a : toSelect) {
            // The atom is added to the selection graph as well as flagged.
            MoleculeRelatedUtilities.selectAtom(a, sel);
        }
        for (MObject o : objects) {
            o.setSelected(true);
            // An object is both flagged and added to the selection document, keeping the two
            // consistent.
            selection.addObject(o);
        }
    }
}
