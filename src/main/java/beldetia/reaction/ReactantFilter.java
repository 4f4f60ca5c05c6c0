package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.beldetia.search.SimpleSearcher;

/**
 * Accepts the molecules that can take part in a reaction as a given reactant: those that hold
 * its reactant template (the query of the searcher).
 */
class ReactantFilter implements MolFilter {

    private SimpleSearcher searcher;

    /**
     * Sets the searcher that has the reactant template as its query.
     */
    void setMolSearch(SimpleSearcher searcher) {
        this.searcher = searcher;
    }

    /**
     * @return true if the reactant template is found in the molecule
     */
    @Override
    public boolean accept(Molecule mol) {
        try {
            // The searcher is reused for every molecule. setMolSearch must come first; otherwise
            // searcher is null and this throws NullPointerException.
            searcher.setTarget(mol);
            return searcher.isMatching();
        } catch (SearchException e) {
            // A search error rejects the molecule instead of propagating.
            return false;
        }
    }
}
