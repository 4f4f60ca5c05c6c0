package beldetia.sss.search.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Answers the searches whose result is known without matching: an empty target has no hit,
 * and a plain query with more heavy atoms than the target has none in substructure, full and
 * duplicate search.
 */
public class TrivialSearchCaseFilter extends AbstractDelegatorSearchElement {

    private final SearchSettings settings;
    private MolStack queryMolStack;
    private MolStack targetMolStack;

    public TrivialSearchCaseFilter(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        queryMolStack = molStack;
        super.setQueryMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        targetMolStack = molStack;
        super.setTargetMolStack(molStack);
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Checked on every call, including calls after the end of the hits.
        if (isTriviallyEmpty()) {
            return null;
        }
        return delegate.findNextHit();
    }

    private boolean isTriviallyEmpty() {
        // The input layers are used, so layers pushed by inner elements do not count.
        Molecule target = targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT).asMolecule();
        Molecule query = queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT).asMolecule();
        // An empty target gives no hit for any search type, even with an empty query.
        if (target.getAtomCount() == 0) {
            return true;
        }
        int st = settings.searchOptions.getSearchType();
        // Other search types are always passed on.
        if (st != SearchConstants.SUBSTRUCTURE && st != SearchConstants.FULL && st != SearchConstants.DUPLICATE) {
            return false;
        }
        // With R-groups, query features or S-groups, the counted atoms need not be the matched
        // ones, so no shortcut is taken.
        if (query instanceof RgMolecule || query.isQuery() || target.isQuery() || query.getSgroupCount() > 0 || target.getSgroupCount() > 0) {
            return false;
        }
        return heavyAtoms(query) > heavyAtoms(target);
    }

    private static int heavyAtoms(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Hydrogens (atomic number 1) are left out. A query with 3 carbons finds no hit in a
            // target with 2 carbons and 6 explicit hydrogens.
            if (m.getAtom(i).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }
}
