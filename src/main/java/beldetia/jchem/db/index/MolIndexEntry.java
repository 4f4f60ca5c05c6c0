/*
 * Read-only view of one cached structure's index data: its slot in the cache plus the stored
 * structure bytes, flags, fingerprint, hashes and screening data, on top of the identifying fields
 * from MolIndexEntryID.
 */
package beldetia.jchem.db.index;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.model.Fingerprint;

public interface MolIndexEntry extends MolIndexEntryID, FullScreenDataDescriptor {
	int getCacheIndex();
	
	public byte[] getOriginalStructure();
	
	public byte[] getSearchStructure();
	
	public StructureFlagSet getFlags();
	
	public Fingerprint getFingerprint();
	
	public int getHash();
	
	public int getTautomerHash();
	
	public int[] getTautomerFragmentHash();
	
	public byte[] getScreenDescriptor();
	
	public byte[] getMdData();
}
