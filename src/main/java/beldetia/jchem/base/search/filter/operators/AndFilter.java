/*
 * Combines several filters with a logical AND over one target row. The constructor fixes the list
 * of filters in the order given. The accept method asks each filter in turn with the same row id,
 * lazy structure supplier and index entry. Each result is folded into a running result.
 */
package beldetia.jchem.base.search.filter.operators;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public class AndFilter implements SearchFilter {
    
    private ImmutableList<SearchFilter> filters;
    
    /**
     * The first parameter makes at least one filter mandatory. Guava's ImmutableList rejects null
     * elements, so a null filter fails here at construction rather than during a search.
     */
    public AndFilter(SearchFilter filter, SearchFilter... filters) {
       this.filters = ImmutableList.<SearchFilter>builder()
            .add(filter)
            .addAll(Arrays.asList(filters))
            .build();
    }

    @Override
    public SearchFilterResult accept(
        int cdId, 
        Supplier<ChemicalStructure> target, 
        MolIndexEntry targetMolIndexEntry
    ) throws FilterException {
        SearchFilterResult cumulated = SearchFilterResult.HIT;
        for(SearchFilter each : filters) {
            SearchFilterResult res = each.accept(cdId, target, targetMolIndexEntry);
            
            // Later filters are skipped only while every earlier result was the HIT constant
            // itself. Once the running result has become some other object, a NOT_HIT is merged
            // through and() instead of ending the loop.
            if(res == SearchFilterResult.NOT_HIT && cumulated == SearchFilterResult.HIT) {
                return SearchFilterResult.NOT_HIT;
            }
            
            cumulated = cumulated.and(res);
        }
        
        return cumulated;
    }
    
}
