/*
 * Splits reaction fragments. isValidSelection looks for a selected atom whose component holds
 * several fragments that are not all tied to one sgroup. actionPerformed runs the product or
 * reactant split command according to the base type, then resets the canvas.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.reaction.SplitProductCommand;
import beldetia.marvin.sketch.command.reaction.SplitReactantCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

public class SplitReactionFragsAction extends AbstractReactionFragsAction {
    public SplitReactionFragsAction(SketchPanel panel){
        super(panel);
    }

    public SplitReactionFragsAction(){
    }

    protected boolean isValidSelection() {
        if (!getPanel().isAutomaticReactionEnabled()) {
            return false;
        }

        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        SelectionMolecule sel = getEditor().getSelectionDoc().getMainMoleculeGraph();
        Sgroup[] sgroups = rxmol.getSgroupArray();
        // A selection that covers only part of any sgroup is rejected first.
        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel)) {
                return false;
            }
        }
        // An empty selection skips this loop and returns false.
        for (int i = 0; i < sel.getAtomCount(); i++) {
            Molecule component = rxmol.getComponent(rxmol.getComponentID(sel.getAtom(i)));
            if (component.getFragCount(1) > 1) {
                // Several fragments with zero, or two or more, root sgroups are accepted at once.
                // With exactly one, the fragments are checked against the graph of the component's
                // first sgroup.
                if (component.getRootSgroups().length != 1) {
                    return true;
                }

                MoleculeGraph group = component.getSgroup(0).getSgroupGraph();
                SelectionMolecule[] frags = component.findFrags();
                for (SelectionMolecule frag : frags) {
                    int j = 0;

                    for (; j < frag.getAtomCount(); j++) {
                        if (group.contains(frag.getAtom(j))) {
                            break;
                        }
                    }

                    // j reaches the atom count only when no atom of this fragment lies in that
                    // group. With fragments A and B and the group covering only A, fragment B
                    // returns true.
                    if (j == frag.getAtomCount()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        DefaultRunnableSketchCommand command;

        // -1 means no usable type, and nothing runs.
        if (getType() != -1){
            // type 1 marks a product fragment
            if (getType() == 1) {
                command = new SplitProductCommand();
            } else {
                command = new SplitReactantCommand();
            }

            getPanel().execute(command);
            getPanel().resetCanvas();
        }
    }
}
