package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A filter for TargetCollection.
 */
public interface TargetCollectionFilter {
		
	/**
	 * true if this filter can filter out any entries.
	 */
	boolean rejectsAny();
	
	/**
	 * Returns true if the MolIndexEntry is accepted by this filter.
	 */
	boolean isMolIndexEntryAccepted(MolIndexEntry molIndexEntry);
	
}
