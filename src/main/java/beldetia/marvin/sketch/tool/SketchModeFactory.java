package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Chooses the drawing tool that places a structure: a lone atom is placed with the atom tool, so
 * that clicking an existing atom changes it; anything larger is placed as a whole with the
 * molecule (template) tool.
 */
public final class SketchModeFactory {

    private SketchModeFactory() {
    }

    public static EditorTool create(Molecule m, MolEditor editor, SketchPanel panel) {
        // All three must hold. A lone atom with a bond or an S-group still gets the molecule tool.
        if (m.getAtomCount() == 1 && m.getBondCount() == 0 && m.getSgroupCount() == 0) {
            MolAtom a = m.getAtom(0);
            // The atom given is the one held by m.
            return new AtomSM(editor, panel, a);
        }
        return new MoleculeSM(editor, panel, m, null);
    }
}
