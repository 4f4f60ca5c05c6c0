/*
 * Turns each StructureRecord into a MutableMolIndexEntry for the general cache. Query collections
 * store their SMARTS and other collections their SMILES, both converted to bytes and compressed
 * only for non-query collections. Hash, original structure, tautomer hashes, screen descriptor and
 * row id are copied into the entry only when the matching cache check says they are held.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.model.Fingerprints;

import java.io.UnsupportedEncodingException;

/**
 * CacheStore implementation that makes in-memory copies of database records.
 * Used with {@link GeneralCache}.
 */
public class GeneralCacheMolIndexStore extends CacheMolIndexStore {

    /**
     * Per-instance flag; each store decides compression from its own collection type.
     */
    private boolean compressSmiles = true;
    private final StructureCollectionType collectionType;


    public GeneralCacheMolIndexStore(int fpColumnCount, int screenDescriptorLength, StructureCollectionType collectionType,
            String secondaryStructureColumnName, boolean allDataStoredInCache, boolean rowidCached) {

        super(fpColumnCount, screenDescriptorLength, secondaryStructureColumnName, allDataStoredInCache, rowidCached);

        // Query collections store SMARTS, which stay uncompressed; SMILES of other collections are
        // compressed.
        if (collectionType.isQuery()) {
            compressSmiles = false;
        } else {
            compressSmiles = true;
        }
        this.collectionType = collectionType;
        // The super constructor built the store before the flag above was set, so it is built
        // again with this store's own flag.
        resetCacheStore();
    }

    @Override
    protected boolean isSmilesCompressed() {
        return compressSmiles;
    }

    @Override
    protected final MutableMolIndexEntry getMolIndexEntry(StructureRecord sr, int itemCount) throws UnsupportedEncodingException {

        int[] fingerPrints = sr.getFingerPrints();
        String smiles;
        if (collectionType.isQuery()) {
            smiles = sr.getSmarts();
        } else {
            smiles = sr.getSmiles();
        }

        MutableMolIndexEntry mie = new MutableMolIndexEntry(itemCount);

        // The record id is unboxed here, so a record with a null id throws NullPointerException.
        mie.setCdId(sr.getId().intValue());
        mie.setFingerprint(Fingerprints.fromIntArray(fingerPrints));
        mie.setFlags(sr.getFlags());


        // A record with no SMILES or SMARTS gets no search structure at all.
        if (smiles != null) {
            mie.setSearchStructure(ByteArrayConverterUtil.convertToByteArray(smiles));
        }

        if (this.isHashCached()) {
            Integer hash = sr.getHash();
            // A null hash leaves the entry's hash unset rather than failing on unboxing.
            if (hash != null) {
                mie.setHash(hash);
            }
        }

        if (this.isOriginalStructureCached()) {
            mie.setOriginalStructure(getOriginalStructure(sr));
        }

        if (this.isCached(CdTableField.TAUTOMER_HASH_FIELD)) {
            Integer hash = sr.getTautomerHash();
            if (hash != null) {
                mie.setTautomerHash(hash);
            }
        }

        if (this.isCached(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD)) {
            mie.setTautomerFragmentHash(sr.getTautomerFragmentHash());
        }

        if (this.isCached(CdTableField.SCREEN_DESCRIPTOR_FIELD)) {
            mie.setScreenDescriptor(sr.getScreenDescriptor());
        }
        // Extra information is set to null explicitly when row ids are not cached.
        byte[] extraInformation = null;
        if (this.isRowidCached()) {
            extraInformation = ByteArrayConverterUtil.convertToByteArray(sr.getRowid());
        }
        mie.setExtraInformation(extraInformation);
        
        return mie;
    }
}
