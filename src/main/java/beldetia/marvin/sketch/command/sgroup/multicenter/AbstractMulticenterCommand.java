/*
 * Turns the current selection into a multicenter Sgroup when every selected atom belongs to the
 * same parent molecule graph, then hands the new group to a subclass hook. call reads the
 * selection, checks the shared parent, builds and registers the group, and assigns the atoms to
 * it. It then clears the selection and records history whether or not a group was made.
 */
package beldetia.marvin.sketch.command.sgroup.multicenter;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.MulticenterSgroup;

abstract public class AbstractMulticenterCommand extends DefaultCallableSketchCommand{

    
    @Override
    public SketchCommandWorker call(EditorContext context) {
        // The selection must hold at least one atom, because atom 0 supplies the parent, and the
        // cast requires that parent to be a Molecule.
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        SketchCommandWorker worker = null;
        
        if(isMulticenterCreationPossible(sel)){
            MulticenterSgroup sg = new MulticenterSgroup(p);
            // The group is added to the hierarchy of p before the loop below attaches atoms to it.
            SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
            
            for(int i = 0; i < sel.getAtomCount(); i++){
                MolAtom atom = sel.getAtom(i);
                // atoms with atomic number 137 are not put into the sgroup
                if(atom.getAtno() != 137){
                    p.setSgroupParent(atom, sg, true);
                }
            }
            // Subclasses decide what to do with the filled group and their worker is returned;
            // when the parent check fails the method returns null.
            worker = doCommandSpecificAction(sg);
        }
        
        // Both paths reach these two steps, so a rejected selection is still cleared and still
        // gets a history step.
        context.unselect();
        doHistorize(context);
        return worker;
    }

    abstract SketchCommandWorker doCommandSpecificAction(MulticenterSgroup sg);

    /**
     * Parents are compared by reference: a one-atom selection skips the loop and passes, while two
     * atoms from different molecule graphs make it return false.
     */
    private boolean isMulticenterCreationPossible(MoleculeGraph sel) {
        int n = sel.getAtomCount();
        MoleculeGraph commonParent = sel.getAtom(0).getParent();
        for(int j = 1; j < n; j++){
            if(sel.getAtom(j).getParent() != commonParent){
                return false;
            }
        }
        return true;
    }


}
