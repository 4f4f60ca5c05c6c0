/*
 * Joins search filters into one, and drops NullSearchFilter placeholders when deciding what shape
 * the result takes.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.base.search.filter.operators.AndFilter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class Filters {

	/**
	 * With no real filter left it returns NullSearchFilter, which accepts everything, and with one
	 * it returns that filter alone. Otherwise it builds an AndFilter from the original arguments.
	 */
	public static SearchFilter and(SearchFilter filter, SearchFilter... filters) {
		final List<SearchFilter> allFilters = Lists.asList(filter, filters);		
		final List<SearchFilter> nonNullFilters = getNonNullSearchFilters(allFilters);		
		if(nonNullFilters.size() == 0){
			return NullSearchFilter.INSTANCE;
		}
		if(nonNullFilters.size() == 1){
			return nonNullFilters.get(0);
		}
		return new AndFilter(filter, filters);
	}

	private static List<SearchFilter> getNonNullSearchFilters(
			List<SearchFilter> allFilters) {
		ArrayList<SearchFilter> meaningFulFilters = new ArrayList<SearchFilter>();
		for (SearchFilter filter : allFilters) {
			if (filter != NullSearchFilter.INSTANCE) {
				meaningFulFilters.add(filter);
			}
		}
		return meaningFulFilters;
	}

}
