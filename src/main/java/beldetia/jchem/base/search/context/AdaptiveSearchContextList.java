/*
 * Collects a pipeline's search contexts, storing them as bare cache indexes while every added
 * entry has one, and copying them into an ArrayList the first time an entry with cache index -1
 * arrives. Before the switch, get builds a new ColumnwiseSearchContext on each call; after it, get
 * returns the stored objects.
 */
package beldetia.jchem.base.search.context;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts with {@link CacheIndexedSearchContextList} the most efficient implementation.
 * 
 * Once a non-columnwisely-cached entry is added, it switches to an {@link ArrayList}.
 */
public class AdaptiveSearchContextList extends AbstractList<SearchContext> {
	private List<SearchContext> searchContexts;
	private boolean containsOnlyCachedIndexes;
	public AdaptiveSearchContextList(ConfigurationContext configContext) {
		searchContexts = new CacheIndexedSearchContextList(configContext);
		containsOnlyCachedIndexes = true;
		assert containsOnlyCachedIndexes == searchContexts instanceof CacheIndexedSearchContextList;
	}
	@Override
	public boolean add(SearchContext searchContext) {
		int index = searchContext.getTargetIndexEntry().getCacheIndex();
		// The switch happens at most once, because the flag is cleared; later -1 entries take the
		// plain add branch.
		if (containsOnlyCachedIndexes && index == -1) {
			ArrayList<SearchContext> newList = new ArrayList<SearchContext>(searchContexts.size() + 1);
			// addAll reads through get, so each copied element is materialized as a
			// ColumnwiseSearchContext.
			newList.addAll(searchContexts);
			searchContexts = newList;
			searchContexts.add(searchContext);
			containsOnlyCachedIndexes = false;
			assert containsOnlyCachedIndexes == searchContexts instanceof CacheIndexedSearchContextList;
		} else {
			searchContexts.add(searchContext);
		}
		return true;
	}

	@Override
	public SearchContext get(int index) {
		return searchContexts.get(index);
	}

	@Override
	public int size() {
		return searchContexts.size();
	}

}
