/*
 * Deletes the atoms, bonds and graphical objects held in a given selection document by running the
 * removal commands with their own history turned off, then records one history step. When the
 * selection is exactly two atoms joined by one bond, only that bond is removed through
 * RemoveBondCommand. Otherwise every atom is removed through RemoveAtomCommand. Each graphical
 * object in the selection is then removed with RemoveMObjectCommand.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class DeleteCommand extends DefaultRunnableSketchCommand {
    
    private final MSelectionDocument selection;
    
    public DeleteCommand(final MSelectionDocument selection) {
        this.selection = selection;
    }
    
    @Override
    public void execute(final EditorContext context) {
        final MoleculeGraph molGraph = selection.getMainMoleculeGraph();
        final MolAtom[] atoms = molGraph.getAtomArray();
        // For example, a selected single bond with its two end atoms takes this branch, so the
        // bond goes but the atoms stay. Two atoms with no bond take the else branch.
        if (atoms.length == 2 && molGraph.getBondCount() == 1) {
            MolBond bond = molGraph.getBond(0);
            RemoveBondCommand cmd = new RemoveBondCommand(bond);
            cmd.shouldHistorize = false;
            cmd.execute(context);
        } else {
            RemoveAtomCommand cmd = new RemoveAtomCommand(atoms);
            cmd.shouldHistorize = false;
            cmd.execute(context);
        }
        
        for (int i = 0; i < selection.getObjectCount(); i++) {
            MObject object = selection.getObject(i);
            RemoveMObjectCommand cmd = new RemoveMObjectCommand(object);
            cmd.shouldHistorize = false;
            cmd.execute(context);
        }
        // This is the single history entry for all of the sub-commands above.
        doHistorize(context);
    }
    
}
