package beldetia.jchem.db.index;

import beldetia.common.util.IntVector;

import java.io.IOException;
import java.util.Iterator;

/**
 * Internal interface used to access the structure index-like data structures.
 * Implementation must be thread safe.
 *
 */
public interface MolIndexStore {
		
	/**
	 * index is the cache slot, the same value an entry reports through getCacheIndex.
	 */
	MolIndexEntry get(int index);
	
	/**
	 * Stores an entry at the given index.
	 * 
	 * @param index
	 * @param structure
	 * @throws IOException
	 */
	void set(int index, MolIndexEntry structure) throws IOException;
	
	/**
	 * Number of structures in the cache
	 */
	int getEntryCount();
	
	long getEstimatedSize();
	
	/**
	 * Invalidates a cache entry
	 * @param index
	 */
	void invalidate(int index);
	
	/**
	 * Iterates only the entries whose indexes are in list.
	 */
	Iterator<MolIndexEntry> iterator(IntVector list);
}
