/*
 * Splits the selected reactant component into separate parts during the base command's locked
 * reaction update.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * The command to split a reactant component
 * 
 *
 */
public class SplitReactantCommand extends AbstractReactionComponentFragmentationCommand {

    /** {@inheritDoc} */
    @Override
    protected void handleReaction(MoleculeGraph molGraph, RxnMolecule rxnMol) {
        // Type 0 is the reactant side; splitting products passes 1.
        rxnMol.splitComponentParts(molGraph, 0);
    }

}
