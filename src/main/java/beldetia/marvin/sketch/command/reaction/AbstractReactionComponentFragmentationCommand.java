package beldetia.marvin.sketch.command.reaction;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Generic reaction component (reactant/product) fragmentation command
 * 
 *
 */
public abstract class AbstractReactionComponentFragmentationCommand extends DefaultRunnableSketchCommand {

    /**
     * Fragments the selected component if the molecule is a reaction and frees the selection,
     * then fixes the reaction
     *
     * {@inheritDoc}
     */
    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            // When the molecule is not a reaction, nothing is fragmented, but the reaction fix and
            // history still run.
            RxnMolecule rxmol = RxnMolecule.getReaction(mol);
            if (rxmol != null) {
                MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
                handleReaction(sel, rxmol);
                // An RgMolecule gets the reaction set again as its root after fragmentation.
                if (mol instanceof RgMolecule) {
                    ((RgMolecule)mol).setRoot(rxmol);
                }
                // The selection is cleared since the atoms it held may now be in other components.
                sel.removeAll();
            }
            // Runs inside the lock so no other thread sees the reaction half fragmented.
            ReactionEditUtils.fixReaction(context.getContainedMolecule(), context.getPainterCommon().isAutomaticReactionEnabled());
            doHistorize(context);
        }
    }

    /**
     * Performs component (reactant/product) fragmentation, it could be a merge or a split,
     * depending on the used method
     *
     * @param molGraph the molecule graph to be fragmented in the reaction indicated by rxnMol
     * @param rxnMol the reaction, in which the component indicated by molGraph will be fragmented
     */
    protected abstract void handleReaction(MoleculeGraph molGraph, RxnMolecule rxnMol);

}
