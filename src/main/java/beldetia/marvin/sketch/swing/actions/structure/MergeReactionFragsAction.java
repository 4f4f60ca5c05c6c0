/*
 * Merges selected reaction fragments. isValidSelection accepts two or more selected atoms that
 * span different reaction components and cut no sgroup. actionPerformed runs the product or
 * reactant merge command according to the base type.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.reaction.MergeProductCommand;
import beldetia.marvin.sketch.command.reaction.MergeReactantCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

public class MergeReactionFragsAction extends AbstractReactionFragsAction {
    public MergeReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public MergeReactionFragsAction() {
    }

    public void actionPerformed(ActionEvent e) {
        DefaultRunnableSketchCommand command;

        // -1 means no usable type, so nothing runs; after a command runs, the canvas is reset.
        if (getType() != -1){
            // type 1 marks a product fragment
            if (getType() == 1) {
                command = new MergeProductCommand();
            } else {
                command = new MergeReactantCommand();
            }

            getPanel().execute(command);
            getPanel().resetCanvas();
        }
    }

    protected boolean isValidSelection() {
        // With automatic reaction handling off, the action is never valid.
        if (!getPanel().isAutomaticReactionEnabled()) {
            return false;
        }
        SelectionMolecule sel = getEditor().getSelectionDoc().getMainMoleculeGraph();
        // A single atom lies in one component and cannot join two; an empty selection has nothing
        // to join.
        if (sel.getAtomCount() <= 1) {
            return false;
        }
        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        Sgroup[] sgroups = rxmol.getSgroupArray();
        // Any sgroup that the selection covers only in part rejects it.
        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel)) {
                return false;
            }
        }
        // Each atom's component is compared with the first atom's. Components 3, 3, 5 return true
        // at the third atom, while atoms all in one component return false.
        long componentID = rxmol.getComponentID(sel.getAtom(0));
        for (int i = 1; i < sel.getAtomCount(); i++) {
            if (rxmol.getComponentID(sel.getAtom(i)) != componentID) {
                return true;
            }
        }
        return false;
    }
}
