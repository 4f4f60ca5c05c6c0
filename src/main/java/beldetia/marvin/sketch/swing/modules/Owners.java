package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Frame;

/** Small helpers shared by the sketcher dialogs of this package. */
final class Owners {

    private Owners() {
    }

    /** The frame the panel's dialogs belong to (a frame is made if the panel has none). */
    static Frame frame(SketchPanel panel) {
        Frame f = panel != null ? panel.getParentFrame() : null;
        // Each call without a parent frame makes a new Frame.
        return f != null ? f : new Frame();
    }

    /** Gives the panel the atom tool of a new atom of the given atomic number. */
    static void pressAtom(SketchPanel panel, MolAtom a) {
        // A one-atom molecule is the template of the tool.
        Molecule m = new Molecule(null, a);
        panel.pressButton(SketchModeFactory.create(m, panel.getEditor(), panel), true);
    }
}
