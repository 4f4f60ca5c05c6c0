package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

/**
 * Builds the R-logic dialog of a sketch panel.
 */
public final class RlogicDialogBuilder {

    private RlogicDialogBuilder() {
    }

    /** A new R-logic dialog showing the R-logic of the structure. */
    public static RlogicDialog buildRlogicDialog(SketchPanel panel, Molecule mol) {
        return new RlogicDialog(panel, mol);
    }
}
