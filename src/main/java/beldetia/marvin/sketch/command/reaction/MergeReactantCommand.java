/*
 * Merges the selected fragments into one reactant component during the base command's locked
 * reaction update.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * The command to merge a reactant component
 * 
 *
 */
public class MergeReactantCommand extends AbstractReactionComponentFragmentationCommand {

    /** {@inheritDoc} */
    @Override
    protected void handleReaction(MoleculeGraph molGraph, RxnMolecule rxnMol) {
        // Type 0 is the reactant side; merging products passes 1 instead.
        rxnMol.mergeComponentParts(molGraph, 0, true);
    }

}
