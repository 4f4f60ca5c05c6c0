/*
 * Sets or clears the absolute stereo flag on the edited structure. With an empty selection the
 * whole contained molecule gets the flag. Otherwise the flag goes only to those reaction
 * components, R-group root, R-group members or the molecule itself that the selection contains.
 * call changes the flags while holding the molecule lock and records one history step after the
 * lock is released.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

/**
 * Sets abs stereo centers on selection/full structure. 
 */
public class AbsoluteStereoCommand extends DefaultCallableSketchCommand {

    /**
     * The value passed to every setAbsStereo call: true sets absolute stereo, false clears it.
     */
    final boolean isStereoToSet;

    public AbsoluteStereoCommand(boolean isStereoToSet) {
        this.isStereoToSet = isStereoToSet;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        SketchCommandWorker worker = new SketchCommandWorker();
        
        // Flag changes and the name text box request happen under the molecule lock; doHistorize
        // runs outside it.
        synchronized (mol.getLock()) {
            setAbsStereo(mol, context);
            worker.setToAlignNameTextBox();
        }
        doHistorize(context);
        return worker;
    }
    
    protected void setAbsStereo(Molecule mol, EditorContext context) {
        SelectionMolecule sel = 
            context.getSelection().getMainMoleculeGraph();
        // No selected atoms means the flag applies to the whole contained molecule, whatever its
        // kind.
        if (sel.isEmpty()) {
            mol.setAbsStereo(isStereoToSet);
        } else {
            setAbsStereoInSelection(mol, sel);
        }
    }
    
    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = mol instanceof RgMoleculeGraphIface ? 
            (RgMoleculeGraphIface) mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            MoleculeGraph rootmol = rgmol.getRootG();
            // In a reaction the components are checked instead of the root, and the R-group
            // members are still checked by the loop below.
            if (rxmol != null) {
                setAbsStereoForReactionComponent(rxmol, sel);
            } else if (sel.contains(rootmol)) {
                rootmol.setAbsStereo(isStereoToSet);
            }
            for (int i = 0, n = rgmol.getRgroupCount(); i < n; i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                    if (sel.contains(rgroup)) {
                        rgroup.setAbsStereo(isStereoToSet);    
                    }
                }
            }
        } else {
            if (rxmol != null) {
                setAbsStereoForReactionComponent(rxmol, sel);
            } else if (sel.contains(mol)) {
                mol.setAbsStereo(isStereoToSet);
            }
        }
    }
    
    private void setAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel) {
        // Visits component type indices 0 to 2 and every component of each, setting the flag only
        // on components the selection contains.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule m = rxmol.getComponent(i, j);
                if (sel.contains(m)) {
                    m.setAbsStereo(isStereoToSet);
                }
            }
        }
    }
}
