/*
 * Stores search contexts as int cache indexes only and builds a new ColumnwiseSearchContext on
 * every get. Two gets at one position therefore return distinct objects that compare equal by
 * getCdId.
 */
package beldetia.jchem.base.search.context;

import beldetia.common.util.IntVector;

import java.util.AbstractList;

/**
 * Space efficient list of {@link SearchContext}.
 * It only stores the numerical index of the entry in the cache.
 */
public class CacheIndexedSearchContextList extends AbstractList<SearchContext> {

	private ConfigurationContext configContext;
	private IntVector indexList;

	public CacheIndexedSearchContextList(ConfigurationContext configContext) {
		this.configContext = configContext;
		indexList = new IntVector(0);
	}

	@Override
	public SearchContext get(int index) {
		// The context resolves its entry through configContext's index store when asked, so that
		// store must be set before the entry is read.
		return new ColumnwiseSearchContext(configContext, indexList.get(index));
	}

	@Override
	public int size() {
		return indexList.size();
	}

	private boolean add(int cacheIndex) {
		// -1 marks an entry that has no cache index.
		assert cacheIndex!=-1 : "Cannot be used for non-cached target collections.";
		indexList.add(cacheIndex);
		return true;
	}

	@Override
	public boolean add(SearchContext e) {
		return this.add(e.getTargetIndexEntry().getCacheIndex());
	}

}
