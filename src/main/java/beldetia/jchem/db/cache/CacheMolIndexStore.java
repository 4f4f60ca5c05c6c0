/*
 * Keeps the cached structure data of one table as MolIndexEntry rows in a column-wise store, built
 * up one StructureRecord at a time, and maps each cd_id to the position its row was stored at.
 * Subclasses decide how a record becomes an entry (or is skipped) and whether SMILES are
 * compressed, and they consult the constructor flags to learn which fields to keep. Rows are
 * appended in arrival order. Iteration and the stored-id list go through the cd_id map, so
 * invalidated ids drop out of both, and resetCacheStore replaces the map and the store together.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link beldetia.jchem.db.cache.CacheStore CacheStore} implementation which
 * stores data in a {@link beldetia.jchem.db.index.MolIndexStore MolIndexStore}
 *
 * <br> For parameters description see {@link beldetia.jchem.db.cache.CacheMolIndexStore#CacheMolIndexStore(int, int, java.lang.String, boolean, boolean)}
 */
public abstract class CacheMolIndexStore implements CacheStore{
    
    private static final Logger LOGGER = Logger.getLogger(CacheMolIndexStore.class.getName());
    
    private MolIndexStore idxStore;
    private int itemCount;
    private IntToIntMap cdIdToEntryIndexMap;
    private final int fpColumnCount;
    private int invalidItems;

    private final int screenDescriptorLength;
	private final String secondaryStructureColumName;
    private final boolean allDataStoredInCache;
    private final boolean rowidCached;

    /**
	 * Creates a new instance of CacheMolIndexStore
	 * 
	 * @param fpColumnCount number of columns used to store fingerprints
	 * @param screenDescriptorLength length of screen descriptor
	 * @param secondaryStructureColumName name of the column to read the original structure from
	 * 		  when the record has no structure; may be <code>null</code>
	 * @param allDataStoredInCache determines whether hashes, original structures and other data are cached
	 * @param rowidCached determines whether rowids are cached or not
	 */
    public CacheMolIndexStore(int fpColumnCount, int screenDescriptorLength, 
    		String secondaryStructureColumName, boolean allDataStoredInCache, boolean rowidCached) {
        this.fpColumnCount = fpColumnCount;
        this.screenDescriptorLength = screenDescriptorLength;
        this.secondaryStructureColumName = secondaryStructureColumName;
        this.allDataStoredInCache = allDataStoredInCache;
        this.rowidCached = rowidCached;
        // Runs after the final fields are set, because createMolIndexStore reads fpColumnCount and
        // screenDescriptorLength to size the new store.
        resetCacheStore();
    }

    @Override
	public void processStructureRecord(StructureRecord sr) throws Exception {
        final int cdId = sr.getId().intValue();
        // The next row goes right after the last accepted one. A null entry skips the record
        // without using a slot, so positions stay dense: after three accepted records the next
        // lands at index 3 and itemCount becomes 4.
        final int idx = itemCount;
        final MolIndexEntry mie = getMolIndexEntry(sr, idx);
        if(mie != null){
            final long timerStart;
            if(LOGGER.isLoggable(Level.FINEST)){
                timerStart = System.nanoTime();
            }
            else{
                // With FINEST off the timings below are still computed from -1 but never logged.
                timerStart = -1;
            }
            cdIdToEntryIndexMap.put(cdId, idx);
            final long putTime = System.nanoTime() - timerStart;
            idxStore.set(idx, mie);
            if(LOGGER.isLoggable(Level.FINEST)){
                // Subtracting putTime leaves only the time spent in idxStore.set.
                final long setTime = System.nanoTime() - timerStart - putTime;
                LOGGER.finest("Put: " + putTime + " ns, set: " + setTime + " ns");
            }
            itemCount++;
        }
    }
    
    /**
     * Builds the entry for position idx from the record, or returns null to leave the record out
     * of the cache.
     */
    protected abstract MolIndexEntry getMolIndexEntry(StructureRecord sr, final int idx)
            throws Exception;
    
    @Override
	public int getItemCount() {
        return itemCount;
    }

	public MolIndexStore getStore() {
        return idxStore;
    }

	/**
	 * These accessors take a row position, not a cd_id; translate a cd_id first with getIndex.
	 */
	public int getHash(int index) {
        return idxStore.get(index).getHash();
    }

	public int getTautomerHash(int index) {
        return idxStore.get(index).getTautomerHash();
    }

	public byte[] getOriginalStructure(int index) { 
        return idxStore.get(index).getOriginalStructure();
    }

	public int getCdId(int index) {
        return idxStore.get(index).getCdId();
    }
    
	public MolIndexEntry getIndexEntry(int index) {
        return idxStore.get(index);
    }

    @Override
	public void resetCacheStore() {
        cdIdToEntryIndexMap = new IntToIntMap();
        idxStore = createMolIndexStore();
        itemCount = 0;
        invalidItems = 0;
    }

	private MolIndexStore createMolIndexStore() {
		return new MolIndexColumnwiseStore(fpColumnCount, screenDescriptorLength, isSmilesCompressed());
	}

	protected abstract boolean isSmilesCompressed();

    @Override
	public void markAsInvalid(int cdId) {
    	// A negative position means the cd_id has no stored row, so only the counter changes.
    	// invalidItems grows on every call, including repeated or unknown cd_ids.
    	final int miei = cdIdToEntryIndexMap.get(cdId);
    	if(miei >= 0){
            idxStore.invalidate(miei);
            cdIdToEntryIndexMap.remove(cdId);
        }
        invalidItems++;
    }
    
    @Override
	public long getEstimatedSize() {
        // Counts both the entry store and the cd_id map, since both are held for as long as the
        // cache lives.
        long size = 0;
        size += idxStore.getEstimatedSize();
        size += cdIdToEntryIndexMap.getEstimatedSize();
        return size;
    }
    
    @Override
	public Iterator<MolIndexEntry> iterator() {
        // Walks only the positions still in the map, so rows whose cd_id was invalidated are not
        // returned.
        return idxStore.iterator(cdIdToEntryIndexMap.values());
    }
    
    @Override
	public int getInvalidItemCount() {
        return invalidItems;
    }

    @Override
	public IntVector getStoredCdIds() {
        return cdIdToEntryIndexMap.keySet();
    }

	public int getIndex(int cdId) { 
        // For a cd_id that was never stored or was invalidated, this gives what the map returns
        // for a missing key, which markAsInvalid treats as absent when it is below zero.
        return cdIdToEntryIndexMap.get(cdId);
    }

    
    public IntVector getValues() {
        return cdIdToEntryIndexMap.values();
    }

    /**
     * Gets the {@code byte[]} representation of the original structure
     * @param sr {@code StructureRecord}
     * @return the {@code byte[]} representation of the original structure
     */
	protected byte[] getOriginalStructure(StructureRecord sr) {
		byte[] originalStructure = sr.getStructureAsByteArray();
		 // Falls back to the secondary column only when the record has no structure bytes. A
		 // byte[] value is used as it is, a String is converted, and any other value gives null.
		 // With no secondary column name the result stays null.
		 if (originalStructure == null) { 
			 String secondaryStructureColumnName = secondaryStructureColumName;
	         if (secondaryStructureColumnName != null) {
	             Object originalStructureObject = sr.getValue(secondaryStructureColumnName);
	             if (originalStructureObject instanceof byte[]) {
	            	 originalStructure = (byte[]) originalStructureObject;
	             } else if (originalStructureObject instanceof String) {
	            	 originalStructure = ByteArrayConverterUtil.convertToByteArray((String) originalStructureObject);
	             } else {
	            	 originalStructure = null;
	             }
	         }           	
	     }
		return originalStructure;
	}
	
	/**
	 * Hashes, original structures and MD data all follow the same allDataStoredInCache flag.
	 */
	protected boolean isHashCached() {
		return allDataStoredInCache;
	}

	protected boolean isOriginalStructureCached() {
		return allDataStoredInCache;
	}

	protected boolean isMdDataCached() {
		return allDataStoredInCache;
	}
	
	protected boolean isRowidCached() {
		return rowidCached;
	}
	
	// tautomer hash and screen descriptor fields are always cached
	protected boolean isCached(CdTableField cdTableField) {
		if (cdTableField == CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD 
				|| cdTableField == CdTableField.TAUTOMER_HASH_FIELD
				|| cdTableField == CdTableField.SCREEN_DESCRIPTOR_FIELD) {
			return true;
		}
		// Every other field is kept only when all data is stored in the cache.
		return allDataStoredInCache;
	}

	public byte[] getExtraInformation(int index) {
		return idxStore.get(index).getExtraInformation();
	}

	public boolean isValid(int index) {
		// A row whose stored cd_id is -1 counts as invalid.
		return getCdId(index)!=-1;
	}
	
	
}
