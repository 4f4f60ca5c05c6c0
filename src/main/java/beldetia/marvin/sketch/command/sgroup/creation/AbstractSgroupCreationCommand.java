/*
 * Template for S-group creation commands. In a reaction, the parts of the selected component are
 * merged first, then the subclass builds the group while holding the molecule lock. Only a
 * reported change triggers unselect and a history step, and both run after the lock is released.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public abstract class AbstractSgroupCreationCommand extends DefaultRunnableSketchCommand {

    boolean isCreation = true;


    @Override
    public void execute(EditorContext context) {

        Molecule mol = context.getContainedMolecule();

        if (isCreation) {
            RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
            if (rxnMol != null) {
                MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
                int componentType = rxnMol.getType(sel);
                // getType returns -1 when the selection is not matched to a reaction component,
                // and then nothing is merged.
                if (componentType != -1) {
                    rxnMol.mergeComponentParts(sel, componentType, false);
                }
            }
        }

        boolean change;

        synchronized (mol.getLock()) {
            change = executeSpecificCommand(context);
        }

        if (change) {
            context.unselect();
            doHistorize(context);
        }
    }


    abstract boolean executeSpecificCommand(EditorContext context);

}
