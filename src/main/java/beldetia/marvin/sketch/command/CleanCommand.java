/*
 * Runs a 2D fix, a 2D clean or a clean in another dimension on the molecule from
 * cloneMoleculeWithDocument, and gives the result to a SketchCommandWorker. Fixing is chosen only
 * when fixing is allowed, the requested dimension is 2, the molecule is 2D, the whole structure is
 * targeted, no extra clean options are set, and there are no R-group definitions or amino acid
 * Sgroups. Otherwise a 2D request tries a selection-limited clean, then a template-based clean,
 * then a full clean. The result reaches the worker on the event dispatch thread, either directly
 * or through invokeLater.
 */
package beldetia.marvin.sketch.command;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.SwingUtilities;

/**
 * Executes clean/fix-bond-length/local-clean within selection on the
 * currently edited molecule in case of 2D clean. In case of 3D clean 
 * builds the entire molecule.
 */
public class CleanCommand extends DefaultCallableSketchCommand {
    
    private final CleanCommandParameters parameters;
    /**
     * The same worker is returned by call and filled by setMolAfterClean, which may run later
     * through invokeLater.
     */
    private final SketchCommandWorker worker;
    
    public CleanCommand(CleanCommandParameters parameters) {
        this.worker = new SketchCommandWorker();
        this.parameters = parameters;
    }
    
    @Override
    public SketchCommandWorker call(EditorContext context) {
        // Every fix and clean below works on this molecule, which is the one handed to the worker
        // afterwards.
        Molecule mol = context.getContainedMolecule().cloneMoleculeWithDocument();
        
        if (parameters.isFixable() && parameters.getCleanDim() == 2 &&
                isMoleculeFixableInsteadOfClean(mol, context)) {
            fixStructure(mol);
        } else {
            cleanStructure(mol, context);
        }
        worker.setCleanDim(parameters.getCleanDim());
        ReactionEditUtils.fixReaction(mol, context.getPainterCommon().isAutomaticReactionEnabled());
        doHistorize(context);
        return worker;
    }
        
    private void cleanStructure(Molecule mol, EditorContext context) {
        if (parameters.getCleanDim() == 2) {
            String options = parameters.getSettings().isCleanHOptionEnabled() ? 
                    parameters.getCleanOpts() + "H" : parameters.getCleanOpts();
            // A full 2D clean runs only when both the selection-limited clean and the
            // template-based clean return false.
            if (!partialClean(mol, options, context) && !templateBasedClean(mol, options)) {
                Cleaner.clean(mol, 2, options, parameters.getProgressMonitor());
            }
        } else {
            Cleaner.clean(mol, parameters.getCleanDim(), 
                    parameters.getCleanOpts(), parameters.getProgressMonitor());
        }
        final Molecule m = mol;
        // Off the event dispatch thread the hand-over is queued with invokeLater, so it may happen
        // after call has returned the worker.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    setCleanedMolecule(m);
                }
            });
        } else {
            setCleanedMolecule(mol);
        }
    }
    
    void setCleanedMolecule(Molecule molecule) {
        setMolAfterClean(molecule);
        worker.setScrollPosition();    
    }
    
    private boolean partialClean(Molecule mol, String cleanOptions, EditorContext context) {
        //Attempts to execute partial clean based on the current nonempty selection otherwise returns false
        MoleculeGraph origMol = context.getDocument().getMainMoleculeGraph().getGraphUnion();
        MoleculeGraph selectedPart = context.getSelection().getMainMoleculeGraph();
        // An empty selection, or one covering every atom, returns false so the caller moves on to
        // the template or full clean.
        if (selectedPart.isEmpty() || selectedPart.getAtomCount() == origMol.getAtomCount()) {
            return false;
        }
        // Holds the origMol indices of the unselected atoms, which the clean must keep in place.
        // For example, 10 atoms with 4 selected give 6 fixed indices.
        int fixed[] = new int[origMol.getAtomCount() - selectedPart.getAtomCount()];
        for (int i = 0, j = 0; i < origMol.getAtomCount(); i++) {
            if (selectedPart.indexOf(origMol.getAtom(i)) == -1) {
                fixed[j++] = i;
            }
        }

        // Parities are stored into atom flags before Cleaner.partialCleanWithStereo runs.
        calculateAllAtomParities(mol, selectedPart);
        return Cleaner.partialCleanWithStereo(mol, 2, fixed, cleanOptions);
    }
    
    // Copies the parities of the atoms reachable from the selection into the atom flags of the cloned molecule.
    private void calculateAllAtomParities(Molecule mol, MoleculeGraph selectedPart) {
        // Walks depth-first with a stack, starting from the ligands of each selected atom. The set
        // s stops any atom from being visited twice. Each reached atom's index within its parent
        // selects the atom and parity in mol, so mol must share the original atom order.
        Stack<MolAtom> q = new Stack<MolAtom>();
        Set<MolAtom> s = new HashSet<MolAtom>();
        for (MolAtom x : selectedPart.getAtomArray()) {
            for (MolAtom y : x.getLigands()) {
                if (!s.contains(y)) {
                    s.add(y);
                    q.push(y);
                }
                
                while (!q.empty()) {
                    MolAtom z = q.pop();
                    int idx = z.getParent().indexOf(z);
                    MolAtom a = mol.getAtom(idx);
                    int p = mol.getParity(idx);
                    a.setFlags(p, 7);

                    for (MolAtom l : z.getLigands()) {
                        if (!s.contains(l)) {
                            s.add(l);
                            q.push(l);
                        }
                    }
                }
            }
        }            
    }

    private boolean templateBasedClean(Molecule mol, String cleanOptions) {
        // With a null or empty template array this returns false.
        Molecule[] clean2DTemplates = parameters.getTemplateHandler().getClean2DTemplates();
        if (clean2DTemplates != null && clean2DTemplates.length > 0) {
            return Cleaner.partialClean(mol, clean2DTemplates, cleanOptions);
        }
        return false;
    }

    private void fixStructure(Molecule mol) {
        Fixer2D.fixStructure(mol);
        final Molecule m = mol;
        // Same threading rule as cleanStructure: off the event dispatch thread the hand-over is
        // queued with invokeLater.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    setFixedMolecule(m);
                }
            });
            } else {
                setFixedMolecule(mol);
            }
    }
    
    private void setFixedMolecule(Molecule m) {
        setMolAfterClean(m);
    }

    private void setMolAfterClean(Molecule molecule) {
        Molecule mol = molecule;
        // A null result is replaced by an empty Molecule, and a new MDocument is constructed
        // around a molecule that has none.
        if (mol == null) {
            mol = new Molecule();
        }          
        if (mol.getDocument() == null) {
            new MDocument(mol);
        }          
        worker.setMolecule(mol);
        worker.resetTool();
        worker.setDocumentEdited();
    }

    private boolean isMoleculeFixableInsteadOfClean(Molecule mol, EditorContext context) {
        boolean isOnlySomePartsOfMoleculeIsSelected = isOnlySomePartsOfMoleculeIsSelected(context);
        boolean isThereAnyCleanOption = isAnyCleanOptionIsSet();
        boolean is2dMolShouldBeCleanedIn2D = is2DMolShouldBeCleanedIn2D(mol);
        boolean moleculeDoesNotHavAnyRGroupDefinitions = moleculeDoesNotHaveAnyRGroupDefinitions(mol);
        boolean isThereAminoAcids = containsAnyAminoAcids(mol);
        // Fixing is chosen only when all five checks allow it.
        return !isOnlySomePartsOfMoleculeIsSelected 
                && !isThereAnyCleanOption 
                && is2dMolShouldBeCleanedIn2D
                && moleculeDoesNotHavAnyRGroupDefinitions 
                && !isThereAminoAcids;
    }

    private boolean isOnlySomePartsOfMoleculeIsSelected(EditorContext context) {
        return context.hasSelection() && !context.isAllSelected();
    }
    
    private boolean isAnyCleanOptionIsSet() {
        UserSettings settings = parameters.getSettings();
        String cleanOpts = parameters.getCleanOpts();
        String defaultCleanOpts = settings.asProperties("default").getProperty("clean2dOpts");
        // Parsed as (options differ from the default and are not empty) or the clean-H setting is
        // enabled. For example, the default options with clean-H off give false, and empty options
        // give true only when clean-H is on.
        return !defaultCleanOpts.equals(cleanOpts) && !"".equals(cleanOpts) || settings.isCleanHOptionEnabled();
    }
        
    private boolean is2DMolShouldBeCleanedIn2D(Molecule mol) {
        // Both the molecule's own dimension and the requested clean dimension must be 2.
        return mol.getDim() == 2 && parameters.getCleanDim() == 2;
    }

    private boolean moleculeDoesNotHaveAnyRGroupDefinitions(Molecule mol) {
        if (mol instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rg = (RgMoleculeGraphIface) mol;
            return rg.getRgroupCount() == 0;
        }
        return true;
    }
    
    private boolean containsAnyAminoAcids(Molecule mol) {
        if (mol.getSgroupCount() == 0) {
            return false;
        }
        // The first AminoAcidSgroup found returns true; molecules without one return false.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof AminoAcidSgroup) {
                return true;
            }
        }
        return false;
    }
}
