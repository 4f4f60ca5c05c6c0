/*
 * Wraps another structure matcher and passes on only the hits that satisfy a chemical-terms
 * expression built from the filter options. The query and target set through this wrapper are
 * stored for the expression and also forwarded to the wrapped matcher. Each find call first
 * evaluates the expression on the whole query and target. If the result is false, there is no hit.
 * If the expression needs an atom mapping, the wrapped matcher's hits are pulled one at a time
 * until one passes; otherwise the next hit is returned unchecked.
 */
package beldetia.sss.matcher;

import beldetia.sss.SearchConstants;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.ChemTermExpressionFactory;
import beldetia.sss.chemterm.EvaluationErrorException;
import beldetia.sss.chemterm.MissingHitArgumentException;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Arrays;

/**
 * StructureMatcher decorator that filters hits by evaluating a {@link ChemTermsFilterOption} expression on the hits.
 */
public class ChemTermsFilterDecorator extends ForwardingStructureMatcher {

    private StructureMatcher matcher;
    private ChemTermExpression filter;
    /**
     * Query and target are held here as well as in the delegate so the expression can use them.
     * They stay null until setQuery and setTarget run, and filterHits dereferences target, so both
     * setters must be called before any find method.
     */
    private Molecule query;
    private ChemicalStructure target;
    private ChemTermsFilterOption searchOptions;
    /**
     * Compared with SearchConstants.SUPERSTRUCTURE to decide whether hit mappings are inverted
     * before evaluation.
     */
    private int searchType;

    /**
     * Creates a new ChemTermsFilterDecorator.
     * @param decorated the decorated StructureMatcher
     * @param chemTermsFilterOption the search options
     * @param searchType the search type
     * @throws SearchException if creating the filter from the search options fails
     */
    public ChemTermsFilterDecorator(StructureMatcher decorated, ChemTermsFilterOption chemTermsFilterOption, int searchType)
            throws SearchException {
        this.matcher = decorated;
        this.searchOptions = chemTermsFilterOption;
        this.searchType = searchType;
        filter = ChemTermExpressionFactory.createFilter(chemTermsFilterOption);
    }

    @Override
    public StructureMatcher delegate() {
        return matcher;
    }

    @Override
    public boolean isMatching() throws SearchException {
        // Goes through findFirstHit, so the filter also decides whether the structures count as
        // matching.
        return findFirstHit() != null;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // The provider asks the delegate for its first hit and, if that hit is rejected, continues
        // the same enumeration with findNextHit.
        return filterHits(new FindFirstHitProvider(matcher));
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        return filterHits(new FindNextHitProvider(matcher));
    }

    private SearchHit filterHits(HitProvider hitProvider) throws SearchException {
        boolean chemTermFilterNeedsHit = false;

        try {
            // Evaluating without a mapping: false rejects the target outright, and true lets the
            // next hit through without per-hit checks.
            if (!filter.evaluate(query, target.asMolecule())) {
                return null;
            }
        } catch (MissingHitArgumentException ehlpr) {
            // The expression refers to the hit, so evaluation is deferred to each hit below.
            chemTermFilterNeedsHit = true;
        } catch (ChemTermEvaluationException ctee) {
            handleChemTermException(ctee);
            // Reached only when the error is ignored or is not an EvaluationErrorException; the
            // call then reports no hit.
            return null;
        }

        SearchHit result = null;
        if (chemTermFilterNeedsHit) {
            SearchHit hitBeingFiltered = null;

            // Stops when the provider runs out of hits, leaving result null.
            while ((hitBeingFiltered = hitProvider.getNextHit()) != null) {
                if (applyChemTermFilter(hitBeingFiltered)) {
                    result = hitBeingFiltered;
                    break;
                }
            }
        } else {
            result = hitProvider.getNextHit();
        }
        return result;
    }

    protected boolean applyChemTermFilter(SearchHit hit) throws SearchException {
        // A null hit counts as passing.
        if (hit == null) {
            return true;
        }

        int[] hitForChemTermFilter = transformHitForChemTermFilter(hit);
        try {
            return filter.evaluate(query, target.asMolecule(), hitForChemTermFilter);
        } catch (ChemTermEvaluationException ctee) {
            handleChemTermException(ctee);
            return false;
        }
    }

    private int[] transformHitForChemTermFilter(SearchHit hit) {
        int[] singleHit = hit.getSingleHit();
        int[] result;
        // for search type 6 the hit mapping is inverted
        if (this.searchType == SearchConstants.SUPERSTRUCTURE) {
            // Example: singleHit {2, -1, 0} for a three-atom query gives {2, MAX_VALUE, 0}.
            // Unmapped query atoms keep MAX_VALUE, and negative entries are skipped.
            int[] invSingleHit = new int[this.query.getAtomCount()];
            Arrays.fill(invSingleHit, Integer.MAX_VALUE);
            for (int i = 0; i < singleHit.length; i++) {
                if (singleHit[i] >= 0) {
                    invSingleHit[singleHit[i]] = i;
                }
            }
            result = invSingleHit;
        } else {
            result = singleHit;
        }
        return result;

    }

    private void handleChemTermException(ChemTermEvaluationException ctee) throws SearchException {
        // Only EvaluationErrorException is rethrown, and only when ignoring is off; any other
        // evaluation exception is swallowed, and callers then treat it as a rejection.
        if (!searchOptions.isIgnoreCTExceptions()) {
            if (ctee instanceof EvaluationErrorException) {
                throw new SearchException(ctee);
            }
        }
    }

    @Override
    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        matcher.setQuery(query, excludedQueryAtoms);
    }

    @Override
    public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {
        this.target = target;
        matcher.setTarget(target, excludedTargetAtoms);
    }

    private interface HitProvider {
        SearchHit getNextHit() throws SearchException;
    }

    private static class FindNextHitProvider implements HitProvider {
        private StructureMatcher matcher;

        public FindNextHitProvider(StructureMatcher matcher) {
            this.matcher = matcher;
        }

        @Override
        public SearchHit getNextHit() throws SearchException {
            return matcher.findNextHit();
        }
    }

    private static class FindFirstHitProvider implements HitProvider {
        private StructureMatcher matcher;
        private boolean firstProvided;

        public FindFirstHitProvider(StructureMatcher matcher) {
            this.matcher = matcher;
            this.firstProvided = false;
        }

        @Override
        public SearchHit getNextHit() throws SearchException {
            // The first call starts the delegate's enumeration; later calls advance it.
            if (firstProvided) {
                return matcher.findNextHit();
            } else {
                firstProvided = true;
                return matcher.findFirstHit();
            }
        }
    }

}
