/*
 * Wraps another target collection and hides the entries a TargetCollectionFilter rejects, while
 * forwarding every other call unchanged. Filtering happens in the id iterator, the index-entry
 * iterator, the search-context iterator, findIndexOfCdId and isValid. The three iterators are
 * lazy: each pulls from the delegate's iterator only until it finds an accepted element, and
 * closing one closes the delegate's iterator. The inner classes share the outer filter and
 * delegate. Wherever filtering happens, a filter whose rejectsAny is false lets everything
 * through, and it usually does so before any index entry is fetched.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 *  TargetCollection that wraps another TargetCollection and applies
 * filters on its entries.
 */
public class FilteredTargetCollection implements TargetCollection {
	
	
	/**
	 * Shared by every filtering path; its rejectsAny result decides whether entries need to be
	 * fetched and tested at all.
	 */
	private TargetCollectionFilter targetCollectionFilter;
	/**
	 * The wrapped collection; index-based reads such as getIndexEntry and getSimilarityDescriptor
	 * reach it directly and are not filtered.
	 */
	private TargetCollection delegate;
	

	public FilteredTargetCollection(
			TargetCollectionFilter targetCollectionFilter,
			TargetCollection delegate) {
		super();
		this.targetCollectionFilter = targetCollectionFilter;
		this.delegate = delegate;
	}

	@Override
	public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(
			String descriptorName) throws PersistenceException {
		// Null entries and rejected entries are dropped while iterating.
		return new FilteredDataWithIdIterator(delegate.getAllDataWithMd(descriptorName));
	}

	@Override
	public TargetCollectionMetaData getMetaData() {
		return delegate.getMetaData();
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public OriginalStructure getOriginalStructureInBytes(int id)
			throws PersistenceException {
		return delegate.getOriginalStructureInBytes(id);
	}

	@Override
	public byte[][] fetchSources(int[] idList, List<String> dataFieldNames,
			List<Object[]> dataFieldValues, boolean[] isMarkush,
			boolean tryIdColumnOptimization) throws PersistenceException {
		return delegate.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, tryIdColumnOptimization);
	}

	@Override
	public AutocalcCtValueFilter createAutocalcCtValueFilter(
			int[] indexesToSubstitue) throws PersistenceException {
		return delegate.createAutocalcCtValueFilter(indexesToSubstitue);
	}

	@Override
	public IndexLimits getIndexLimits() throws PersistenceException {
		return delegate.getIndexLimits();
	}

	@Override
	public HitIterator getAllIDs() throws PersistenceException {
		return new FilteredHitIterator(delegate.getAllIDs());
	}
	
	private class FilteredHitIterator implements HitIterator {
		
		private HitIterator source;
				
		/**
		 * Pulls ids from the source until one is accepted; unless the filter rejects nothing, each
		 * candidate costs a findIndexOfCdId and a getIndexEntry on the delegate.
		 */
		private LookAheadIterator<Integer> slave = new LookAheadIterator<Integer>() {

			@Override
			protected Integer lookAhead() throws PersistenceException {
				while(source.hasNext()) {
					int id = source.next();
					// Uses the delegate's own findIndexOfCdId rather than this class's, so the
					// lookup is not itself filtered.
					if(!targetCollectionFilter.rejectsAny() || targetCollectionFilter.isMolIndexEntryAccepted(delegate.getIndexEntry(
							delegate.findIndexOfCdId(id)))) {
						return id;
					}
				}
				// The source is drained, so mark the look-ahead iterator as exhausted.
				return setExhausted();
			}

			@Override
			public void close() throws PersistenceException {
				source.close();
				
			}
		}; 
		
		
		public FilteredHitIterator(HitIterator source) {
			super();
			this.source = source;
		}		
		
		@Override
		public int next() throws PersistenceException {
			return slave.next();
		}
		
		@Override
		public boolean hasNext() throws PersistenceException {
			return slave.hasNext();
		}
		
		@Override
		public void close() throws PersistenceException {
			// Closing the look-ahead iterator closes the source through its close method.
			slave.close();	
		}
	}
	
	private class FilteredDataWithIdIterator extends LookAheadIterator<MolIndexEntry> {

		CloseableExIterator<MolIndexEntry, PersistenceException> source;

		public FilteredDataWithIdIterator(CloseableExIterator<MolIndexEntry, PersistenceException> source) {
			super();
			this.source = source;
		}

		@Override
		public void close() throws PersistenceException {
			source.close();

		}

		@Override
		protected MolIndexEntry lookAhead() throws Exception {
			while (source.hasNext()) {
				MolIndexEntry item = source.next();
				// Null entries are skipped without consulting the filter.
				if (item == null) {
					continue;
				}
				if (!targetCollectionFilter.rejectsAny() || targetCollectionFilter.isMolIndexEntryAccepted(item)) {
					return item;
				}
			}

			return setExhausted();
		}

	}

	@Override
	public int[] getSimilarityDescriptor(int index) throws PersistenceException {
		return delegate.getSimilarityDescriptor(index);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public MolIndexEntry getIndexEntry(int idx) throws PersistenceException {
		return delegate.getIndexEntry(idx);
	}

	@Override
	public MolIndexEntry getIndexEntry(int idx, String descriptorName)
			throws PersistenceException {
		return delegate.getIndexEntry(idx, descriptorName);
	}

	@Override
	public CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(
			ConfigurationContext inputContext) throws PersistenceException {
		// The wrapper is built only when the filter can reject something; otherwise the delegate's
		// iterator is returned as is and no context is checked.
		if(targetCollectionFilter.rejectsAny()) {
			return new FilteredSearchContextIterator(delegate.createSearchContexts(inputContext), targetCollectionFilter);
		}
		return delegate.createSearchContexts(inputContext);
	}
	
	/**
	 * Buffers at most one accepted context in nextElement: hasNext fills the buffer and next
	 * empties it.
	 */
	private class FilteredSearchContextIterator implements CloseableExIterator<SearchContext, PersistenceException> {

		private final CloseableExIterator<SearchContext, PersistenceException> delegate;
		private final TargetCollectionFilter targetCollectionFilter;
		
		private SearchContext nextElement;
		
		public FilteredSearchContextIterator(
				CloseableExIterator<SearchContext, PersistenceException> delegate,
				TargetCollectionFilter targetCollectionFilter) {
			super();
			this.delegate = delegate;
			this.targetCollectionFilter = targetCollectionFilter;
		}
		
		@Override
		public void close() throws PersistenceException {
			//TODO: should we close it here?
			delegate.close();
		}

		@Override
		public boolean hasNext() throws PersistenceException {
			// A context that has been buffered but not yet consumed keeps repeated hasNext calls
			// from advancing the delegate.
			if(nextElement != null) {
				return true;
			}
			
			if(!delegate.hasNext()) {
				return false;
			}
			
			SearchContext next = null;
			// Pulls contexts until one is accepted or the delegate runs out; a rejected context is
			// replaced by null. Example: the delegate yields A (rejected) and then B (accepted),
			// so the first pass leaves null and the second stores B.
			do {
				next = delegate.next(); 
				// No rejectsAny short-circuit is needed here, because this iterator only exists
				// when rejectsAny was true.
				next = targetCollectionFilter.isMolIndexEntryAccepted(next.getTargetIndexEntry()) ? next : null;
				
			}while(next == null && delegate.hasNext());
			
		    // If every remaining context was rejected, this stores null and hasNext reports false.
		    this.nextElement = next;
			
			return nextElement != null;
		}

		@Override
		public SearchContext next() throws PersistenceException {
			if(!hasNext()) {
				// Running past the end raises IllegalStateException rather than
				// NoSuchElementException.
				throw new IllegalStateException("No more elements");
			}
			SearchContext result = nextElement;
			// Clearing the buffer makes the next hasNext fetch a fresh context.
			nextElement = null;
			return result;
		}
		
	}

	@Override
	public byte[] getExtraInformation(int id) throws PersistenceException {
		return delegate.getExtraInformation(id);
	}

	@Override
	public int findIndexOfCdId(int id) {
		int index = delegate.findIndexOfCdId(id);
		try {
			if(!targetCollectionFilter.rejectsAny() || targetCollectionFilter.isMolIndexEntryAccepted(delegate.getIndexEntry(
					index))) {
				return index;
			}
			// A rejected entry is reported as index -1.
			return -1;
		}catch(PersistenceException e) {
			// The method declares no checked exception, so a persistence failure is rethrown
			// unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean isValid(int idx) throws PersistenceException {
		// A rejected entry is invalid without asking the delegate; an accepted one still needs the
		// delegate's own validity check.
		if(targetCollectionFilter.rejectsAny()) {
			MolIndexEntry entry = delegate.getIndexEntry(idx);
			if(!targetCollectionFilter.isMolIndexEntryAccepted(entry)) {
				return false;
			}
		} 
		return delegate.isValid(idx);
	}

	@Override
	public Lock getWriteLock() {
		return delegate.getWriteLock();
	}

	@Override
	public Lock getReadLock() {
		return delegate.getReadLock();
	}
	

}
