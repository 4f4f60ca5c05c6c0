/*
 * Picks the match filter for a search from its match count options, and every filter it builds
 * shares the matcher passed in. With no relation it gives plain matching, in mode 0 a range
 * filter, and otherwise a relation filter.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.NullSearchFilter;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;

public class StructureFilterFactory {

	private StructureFilterFactory(){}

	public static SearchFilter createFilter(CachingStructureMatcher matcher,JChemSearchOptions searchOptions){
		SearchFilter result = NullSearchFilter.INSTANCE;
		MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
		// Missing options are treated the same as options with no relation.
		String matchCountRelation = matchCountOptions != null ?matchCountOptions.getMatchCountRelation() : null;
		if (matchCountRelation == null){
			result = new IsMatching(matcher);    		
		}else if(matchCountOptions.getMode() == 0){ // range mode
			result = new IsMatchCountBetween(matcher,
					matchCountOptions.getMatchCountLowLimit(),
					matchCountOptions.isMatchCountLowLimitInclusive(), 
					matchCountOptions.getMatchCountHighLimit(),
					matchCountOptions.isMatchCountHighLimitInclusive());    		
		}else{    	
			result = new IsMatchCountInRelation(matcher,matchCountRelation,matchCountOptions.getMatchCounthitLimit());
		}
		return result;
	}

}
