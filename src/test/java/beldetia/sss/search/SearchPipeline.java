package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.HitFilterElement;
import beldetia.sss.search.pipeline.HomologyConverterElement;
import beldetia.sss.search.pipeline.QueryEnumeratorElement;
import beldetia.sss.search.pipeline.QueryTargetSwapper;
import beldetia.sss.search.pipeline.QueryValidatorElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.pipeline.SgroupExpander;
import beldetia.sss.search.pipeline.TimeoutHandler;
import beldetia.sss.search.pipeline.TrivialSearchCaseFilter;
import beldetia.sss.search.timeout.TimeLimits;
import beldetia.struc.Molecule;

import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the search pipeline that {@link BaseMolSearch} builds behind its "Structure Search"
 * licence check, element by element as BaseMolSearch assembles it, so the tests reach the
 * matching code without a licence.
 */
final class SearchPipeline {

    private SearchPipeline() {
    }

    static List<SearchHit> hits(Molecule query, Molecule target, MolSearchOptions options) throws SearchException {
        SearchSettings settings = new SearchSettings(options);
        settings.searchHitMode = SearchSettings.SearchHitMode.HITS;
        boolean superstructure = options.getSearchType() == 6;
        SearchSettings inner = settings;
        if (superstructure) {
            MolSearchOptions converted = new MolSearchOptions(2);
            options.clonecopyOptions(converted);
            inner = new SearchSettings(settings);
            inner.searchOptions = converted;
        }
        BaseMolSearchPipelineElement p = new BaseMolSearchCore(inner);
        if (inner.searchOptions.getSearchType() != 5) {
            p = new QueryEnumeratorElement(inner, p);
            p = new QueryValidatorElement(inner, p);
            p = new HomologyConverterElement(inner, p);
        }
        if (superstructure) {
            p = new QueryTargetSwapper(p);
        }
        p = new HitFilterElement(settings, p);
        p = new SgroupExpander(settings, p);
        p = new TrivialSearchCaseFilter(settings, p);
        p = new TimeoutHandler(TimeLimits.countDownFrom(options.getTimeoutLimitMilliseconds()), p);
        p.setQueryMolStack(new MolStack(new MoleculeGraphWrapper(query.clone()), MolStack.LayerName.BASEMOLSEARCH_INPUT));
        p.setTargetMolStack(new MolStack(new MoleculeGraphWrapper(target), MolStack.LayerName.BASEMOLSEARCH_INPUT));
        p.setPreMatcher(settings.preMatcher);
        List<SearchHit> result = new ArrayList<>();
        for (SearchHit h = p.findNextHit(); h != null; h = p.findNextHit()) {
            result.add(h);
        }
        return result;
    }

    static boolean matches(String query, String target, int searchType) throws SearchException {
        return !hits(TestStructures.mol(query), TestStructures.mol(target), new MolSearchOptions(searchType)).isEmpty();
    }
}
