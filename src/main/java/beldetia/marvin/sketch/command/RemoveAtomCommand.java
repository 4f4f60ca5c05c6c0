/*
 * Removes the given atoms one at a time, after first clearing the current fragment. For each atom,
 * the sgroups to ungroup are gathered and R-group attachment points are removed while the atom is
 * still present. Then, under the molecule lock, the atom is taken out of the selection and the
 * document, and its reaction component is split if it became disconnected. The transform is reset
 * if the editor is empty, and the gathered sgroups are ungrouped after the lock is released.
 * History is recorded at the end; DeleteCommand turns shouldHistorize off before running it.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.util.Set;

public class RemoveAtomCommand extends DefaultRunnableSketchCommand {
    
    /**
     * The varargs array is stored as given; with zero atoms, execute only clears the current
     * fragment and historizes.
     */
    private final MolAtom[] atoms;
    
    public RemoveAtomCommand(final MolAtom... atoms) {
        this.atoms = atoms;
    }
    
    @Override
    public void execute(final EditorContext context) {
        context.clearCurrentFragment();
        
        for (int i = 0; i < atoms.length; i++) {
            removeAtom(atoms[i], context);
        }
        
        doHistorize(context);
    }
    
    private void removeAtom(final MolAtom a, final EditorContext context) {
        Set<Sgroup> removableSgroups = SgroupUtilShadow.getRemovableSgroupOf(a, true, context);
        AtomActions.removeRgroupAttachmentPointOnAtomDeletion(a, context);
        
        MDocument doc = context.getDocument();
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            Molecule rxncomp = null;
            long rxnid = -1;
            // The component is found before removal; afterwards its id is looked up again, and -1
            // means it is gone, so it is not split.
            if (rxn != null && (rxnid = rxn.getComponentID(a)) != -1) {
                rxncomp = rxn.getComponent(rxnid);
            }
            MDocument seldoc = context.getSelection();
            MoleculeGraph sel = seldoc.getMainMoleculeGraph();
            
            // The atom leaves the selection before the document.
            sel.removeAtom(a);
            doc.removeAtom(a);
            
            if (rxncomp != null && rxn != null) {
                long id = rxn.getComponentID(rxncomp);
                if (id != -1) {
                    rxn.splitDisconnectedComponent(id);
                }
            }
            
            if (context.isEmpty()) {
                context.setIdentityTransform();
            }
        }
        
        // Ungrouping runs outside the molecule lock, using the set gathered before the atom was
        // removed.
        SgroupUtilShadow.ungroupSgroups(removableSgroups, context);
    }
    
}
