/*
 * Expands each incoming fragment into one fragment per query variant produced by a
 * SearchEnumerator. The fragment's target is standardized once per incoming fragment, and its
 * new-to-old atom order is stored on it. Each enumerated query is standardized before it is
 * attached to a copy of the base fragment.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

public class XQueryEnumerator extends AbstractPipelineEnumeratorElement<HitFragment> {

    private int enumeratedFeatures = 8;
    private SearchEnumerator enumerator;
    private Standardizer standardizer;

    XQueryEnumerator( SearchOptions searchOptions, Standardizer standardizer ) {
        boolean tautomerSearch = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON ||
                searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // Option bits derived from the search options are ORed onto the starting value. Tautomer
        // search counts as on for both ON and ON_IGNORE_TAUTOMERSTEREO.
        enumeratedFeatures |= SearchUtil.getEnumerationOption( searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(),
                    tautomerSearch, searchOptions.getVagueBondLevel() );
        this.standardizer = standardizer;
    }

    @Override
    protected HitFragment loadNextElement() {
        Molecule m;
        try {
            // Incoming fragments whose enumerator yields nothing are passed over. The target and
            // its order are set before any enumerated query is standardized, because the same
            // standardizer is shared with those queries.
            while ( ( enumerator == null || !enumerator.hasMoreElements() ) && source.hasNext() ) {
                baseHit = source.getNext();
                int[] standOrder = standardizeTarget( baseHit.getTarget() );
                baseHit.setStandOrder( standOrder );
                enumerator = new SearchEnumerator( enumeratedFeatures, baseHit.getQuery() );
            }
            if ( enumerator != null && enumerator.hasMoreElements() ) {
                m = enumerator.nextElement();
                standardizer.standardize( m );
                assert m != null;
            } else {
                return null;
            }
        } catch ( SearchException e ) {
            e.printStackTrace();
            return null;
        }
        HitFragment h = baseHit.semiClone();
        h.setQuery( m );

        return h;
    }

    /**
     * Returns the standardizer's new-to-old map, read right after the call so that it describes
     * this target rather than a later query.
     */
    protected int[] standardizeTarget( Molecule mol ) throws SearchException {
        standardizer.standardize( mol );
        return standardizer.getNewToOld();
    }

}
