/*
 * Splits the selected product component into separate parts during the base command's locked
 * reaction update.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * The command to split a product component
 * 
 *
 */
public class SplitProductCommand extends AbstractReactionComponentFragmentationCommand {

    /** {@inheritDoc} */
    @Override
    protected void handleReaction(MoleculeGraph molGraph, RxnMolecule rxnMol) {
        // Type 1 is the product side; splitting reactants passes 0.
        rxnMol.splitComponentParts(molGraph, 1);
    }

}
