/*
 * Holds the query-side state one search pipeline shares: search options fixed at construction, the
 * query index entry, filtering options, query fingerprints, an optional tautomer hash, and the
 * single index store that columnwise contexts resolve their indexes against. Of the setters, only
 * the store setter checks anything.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.util.LongSequence;
import com.beldetia.util.sizeinfo.NoSize;

/**
 * Information shared in the whole pipeline.
 *
 */
public class ConfigurationContext implements InputContext {
	private final JChemSearchOptions searchOptions;
	private MolIndexEntry qIndexEntry;
	/**
	 * Starts at the default options, so the getter returns them until a setter replaces them.
	 */
	private FilteringOptions filteringOptions = FilteringOptions.DEFAULT_FILTERING_OPTIONS;

	private int[] fingerprintInInts;
	private int[] fingerprintNoRings;
	private int[] tautomerFragmentWiseHash;

	/**
	 * Set by setMolIndexStore to an Exception created, not thrown, at that call, which records the
	 * stack of the most recent store assignment.
	 */
	private Exception molIndexStoreAssignmentStackTrace;

	@NoSize
	private MolIndexStore store = null;

	public ConfigurationContext(JChemSearchOptions searchOptions) {
		this.searchOptions = searchOptions;
	}

	public void setQueryIndexEntry(MolIndexEntry qIndexEntry) {
		this.qIndexEntry = qIndexEntry;
	}

	public void setFilteringOptions(FilteringOptions filteringOptions) {
		this.filteringOptions = filteringOptions;
	}

	@Override
	public MolIndexEntry getQueryIndexEntry() {
		return qIndexEntry;
	}

	@Override
	public JChemSearchOptions getSearchOptions() {
		return searchOptions;
	}

	@Override
	public FilteringOptions getFilteringOptions() {
		return filteringOptions;
	}

	/**
	 * 
	 * @param store the index store this search is fired upon.
	 */
	public void setMolIndexStore(MolIndexStore store) {
		molIndexStoreAssignmentStackTrace = new Exception();
		// Allows the first binding or rebinding to the same store; ContextFactory throws when a
		// different store appears.
		assert (this.store == null || store == this.store);
		this.store = store;
	}

	public MolIndexStore getMolIndexStore() {
		return this.store;
	}

	public int[] getTautomerFragmentWiseHash() {
		return tautomerFragmentWiseHash;
	}

	public void setTautomerFragmentWiseHash(int[] tautomerFragmentWiseHash) {
		this.tautomerFragmentWiseHash = tautomerFragmentWiseHash;
	}
	public int[] getFingerprintInInts() {
		return fingerprintInInts;
	}

	public long[] getFingerprintInLongs() {
		// Converts the int fingerprint through Fingerprint's LongSequence and copies it element by
		// element into a new long array, so setFingerprintInInts must have been called first.
		Fingerprint fp = Fingerprints.fromIntArray(fingerprintInInts);
		LongSequence ls = fp.asLongSequence();
		long[] longs = new long[ls.size()];
		for(int i=0;i<longs.length;++i) {
			longs[i]=ls.get(i);
		}
		return longs;
	}

	public void setFingerprintInInts(int[] fingerprintInInts) {
		this.fingerprintInInts = fingerprintInInts;
	}

	public int[] getFingerprintNoRings() {
		return fingerprintNoRings;
	}

	public void setFingerprintNoRings(int[] fingerprintNoRings) {
		this.fingerprintNoRings = fingerprintNoRings;
	}

	public Exception getMolIndexStoreAssignmentStackTrace() {
		return molIndexStoreAssignmentStackTrace;
	}

}
