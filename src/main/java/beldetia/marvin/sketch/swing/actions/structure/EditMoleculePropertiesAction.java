/*
 * Opens the molecule property dialog for the editor's whole molecule. It is enabled only when the
 * selection is absent, empty, or covers every atom.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.struc.MolAtom;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;

public class EditMoleculePropertiesAction extends AbstractContextAction {
        private static final long serialVersionUID = -7742660096595527513L;

    /**
     * Checks whether all atoms of the molecule are selected.
     * @return true if every atom is selected
     */
    private boolean isAllAtomSelected() {
        for (MolAtom atom : getEditor().getMol().getAtomArray()) {
            // An atom counts as selected if either its own flag is set or the main selection graph
            // contains it.
            if (!atom.isSelected() && !getEditor().getSelectionDoc().getMainMoleculeGraph().contains(atom)) {
                return false;
            }
        }
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().showMoleculePropertyEditorDialog(getEditor().getMol());
    }

    public void stateChanged(SketchChangeEvent e) {
        // A partial selection disables it: with five atoms and two selected, isAllAtomSelected
        // returns false.
        setEnabled(getEditor().getSelectionDoc().getMainMoleculeGraph() == null ||
                getEditor().getSelectionDoc().getMainMoleculeGraph().isEmpty() ||
                isAllAtomSelected());
    }
}
