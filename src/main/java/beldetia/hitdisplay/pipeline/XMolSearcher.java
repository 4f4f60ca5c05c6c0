/*
 * Runs a substructure search for each incoming fragment and emits one new fragment per hit. When
 * the current query and target run out of hits, it pulls the next fragment from the source. It
 * returns null once the source is exhausted or a SearchException occurs.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

public class XMolSearcher extends AbstractPipelineEnumeratorElement<HitFragment> {
    private MolSearch searcher;
    private boolean searcherInitialized;

    XMolSearcher( MolSearchOptions searchOptions ) {
        this.searcher = new MolSearch();
        this.searcher.setSearchOptions( searchOptions );
        final MolSearchOptions mso = this.searcher.getSearchOptions();
        // The assertion checks that the searcher holds its own options object, so the tautomer,
        // hit index and filter changes below do not alter the caller's options.
        assert searchOptions != mso;
        mso.setTautomerSearch( SearchConstants.TAUTOMER_SEARCH_OFF );
        mso.setHitIndexType( 0 );
        this.searcherInitialized = false;
        this.searcher.getSearchOptions().setChemTermsFilter( null );
    }

    @Override
    protected HitFragment loadNextElement() {
        SearchHit searchHit;
        try {
            searchHit = null;
            // The flag keeps findNextHit from being called before any query and target have been
            // set.
            if ( searcherInitialized ) {
                searchHit = searcher.findNextHit();
            }
            // Fragments that yield no hit are skipped. For example, if the first fragment gives
            // two hits, the second none and the third one, successive calls return hit one, hit
            // two, then the third fragment's hit.
            while ( searchHit == null && source.hasNext() ) {
                baseHit = source.getNext();
                searcher.setQuery( baseHit.getQuery() );
                searcher.setTarget( baseHit.getTarget() );
                searcherInitialized = true;
                searchHit = searcher.findNextHit();
            }
        } catch ( SearchException e ) {
            e.printStackTrace();
            return null;
        }
        if ( searchHit == null ) {
            return null;
        }
        HitFragment h = baseHit.semiClone();
        h.setSearchHit( searchHit );

        return h;
    }
}
