/*
 * Merges the selected fragments into one product component during the base command's locked
 * reaction update.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * The command to merge a product component
 * 
 *
 */
public class MergeProductCommand extends AbstractReactionComponentFragmentationCommand {

    /** {@inheritDoc} */
    @Override
    protected void handleReaction(MoleculeGraph molGraph, RxnMolecule rxnMol) {
        // Type 1 is the product side; merging reactants passes 0 instead.
        rxnMol.mergeComponentParts(molGraph, 1, true);
    }

}
