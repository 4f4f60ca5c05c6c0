/*
 * Accepts a target exactly when the query matches it at all, using the shared matcher's isMatching
 * instead of counting hits.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

/**
 * Filters by matching only.
 * <br><br>
 * Arguments:
 * <ul>
 * <li>matcher the matcher instance that is used to match</li>
 * </ul>
 */
public class IsMatching implements SearchFilter {
	private CachingStructureMatcher matcher;

	public IsMatching(CachingStructureMatcher matcher){
		// A null matcher fails here at construction instead of at the first accept call.
		Preconditions.checkNotNull(matcher);
		this.matcher=matcher;
	}
	
	@Override
	public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target,MolIndexEntry targetMolIndexEntry) throws FilterException {
		try{
			return SearchFilterResult.fromBoolean(matcher.isMatching(target.get()));
		}catch(Exception e){
			throw new FilterException(e);
		}
	}

}
