package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Removes one bond, keeping its atoms, under the molecule lock; a reaction component that falls
 * apart is split into its disconnected parts. One history record is made.
 */
public class RemoveBondCommand extends DefaultRunnableSketchCommand {

    private final MolBond bond;

    public RemoveBondCommand(MolBond bond) {
        this.bond = bond;
    }

    @Override
    public void execute(EditorContext context) {
        context.clearCurrentFragment();
        MDocument doc = context.getDocument();
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            Molecule rxncomp = null;
            long rxnid;
            // The component is found through the bond's first atom while the bond is still in
            // place. An ID of -1 means the atom is in no component.
            if (rxn != null && (rxnid = rxn.getComponentID(bond.getAtom1())) != -1) {
                rxncomp = rxn.getComponent(rxnid);
            }
            MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
            // The bond also leaves the selection, so the selection does not keep a bond that is
            // gone.
            if (sel.indexOf(bond) >= 0) {
                sel.removeBond(bond);
            }
            MoleculeGraph parent = bond.getParent();
            if (parent != null) {
                parent.removeBond(bond);
            } else {
                doc.getMainMoleculeGraph().removeBond(bond);
            }
            if (rxncomp != null) {
                // The ID is looked up again after the removal. If it is -1, the component is no
                // longer in the reaction and nothing is split.
                long id = rxn.getComponentID(rxncomp);
                if (id != -1) {
                    rxn.splitDisconnectedComponent(id);
                }
            }
        }
        // Recorded after the lock is released, whether or not a split happened.
        doHistorize(context);
    }
}
