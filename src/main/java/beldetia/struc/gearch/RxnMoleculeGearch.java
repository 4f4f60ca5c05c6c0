package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Geometric search in a reaction: searches the union of its reactants, agents and products.
 */
public class RxnMoleculeGearch extends MoleculeGraphGearch {

    /**
     * Creates a search for the reaction.
     * @param r the reaction
     */
    public RxnMoleculeGearch(RxnMolecule r) {
        super(r);
    }

    /** The union of the components, taken anew for each search. */
    @Override
    protected MoleculeGraph searchedGraph() {
        // Called once per findAtom or findBond, so each search sees the reaction's current
        // components.
        return graph.getGraphUnion();
    }
}
