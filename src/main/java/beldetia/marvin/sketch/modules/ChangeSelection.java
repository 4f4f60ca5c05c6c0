package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Applies a chosen one-atom or one-bond tool to the selection: every selected atom becomes the
 * tool's atom (element, charge, isotope, radical), or every selected bond takes the tool bond's
 * flags.
 */
public class ChangeSelection {

    private final MolEditor editor;

    public ChangeSelection(MolEditor editor) {
        this.editor = editor;
    }

    /**
     * Changes the selected atoms or bonds after the piece.
     * @param piece a molecule of one atom or of one bond
     * @return whether anything changed
     */
    public boolean changeSelection(Molecule piece) {
        MoleculeGraph sel = editor.getSelectionDoc().getMainMoleculeGraph();
        Molecule mol = editor.getContext().getContainedMolecule();
        boolean changed = false;
        // All the changes and the valence check happen under the molecule's lock, so no other
        // reader sees a half-changed selection.
        synchronized (mol.getLock()) {
            if (MoleculeDrawingUtil.isAtom(piece)) {
                MolAtom src = piece.getAtom(0);
                for (int i = 0; i < sel.getAtomCount(); i++) {
                    changed |= changeAtom(sel.getAtom(i), src);
                }
            } else if (MoleculeDrawingUtil.isBond(piece)) {
                int flags = piece.getBond(0).getFlags();
                for (int i = 0; i < sel.getBondCount(); i++) {
                    MolBond b = sel.getBond(i);
                    // The whole flags word is compared and copied, so type, stereo and every other
                    // flag bit follow the tool bond.
                    if (b.getFlags() != flags) {
                        b.setFlags(flags);
                        changed = true;
                    }
                }
            }
            // Valences are checked only when something changed.
            if (changed) {
                mol.valenceCheck();
            }
        }
        return changed;
    }

    private static boolean changeAtom(MolAtom a, MolAtom src) {
        // Only element, charge, mass number and radical are compared and copied; every other atom
        // property is kept.
        if (a.getAtno() == src.getAtno() && a.getCharge() == src.getCharge()
                && a.getMassno() == src.getMassno() && a.getRadical() == src.getRadical()) {
            return false;
        }
        a.setAtno(src.getAtno());
        a.setCharge(src.getCharge());
        a.setMassno(src.getMassno());
        a.setRadical(src.getRadical());
        return true;
    }
}
