/*
 * Turns each StructureRecord into a MutableMolIndexEntry for the Markush cache, keeping the raw
 * Markush bytes as the uncompressed search structure. Each record is first parsed with a handler
 * chosen by CDMarkushHandlerCache. Records with no Markush data, or that parse as not searchable,
 * are logged and skipped by returning null. MD data comes from at most one descriptor table, and
 * hash, original structure, tautomer hashes and row id are copied only when the cache holds them.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.model.Fingerprints;

import java.io.UnsupportedEncodingException;
import java.util.ServiceConfigurationError;
import java.util.logging.Logger;

/**
 * CacheStore implementation that makes in-memory copies of database records.
 * Used with {@link MarkushCache}.
 */
public class MarkushCacheMolIndexStore extends CacheMolIndexStore {

    /**
     * Warnings are logged under MarkushCache's logger name, not this class's own name.
     */
    private static final Logger LOGGER = Logger.getLogger(MarkushCache.class.getName());
    private final String[] markushDescriptorTables;

    /**
     * One handler cache per store instance, shared by every isSearchable call.
     */
    private final CDMarkushHandlerCache cdMarkushHandlerCache = new CDMarkushHandlerCache();

    public MarkushCacheMolIndexStore(int fpColumnCount, int screenDescriptorLength,
            String secondaryStructureColumnName, boolean allDataStoredInCache,
            String[] markushDescriptorTables, boolean rowidCached) {

        super(fpColumnCount, screenDescriptorLength, secondaryStructureColumnName, allDataStoredInCache, rowidCached);

        this.markushDescriptorTables = markushDescriptorTables;
    }

    @Override
    protected boolean isSmilesCompressed() {
        return false;
    }

    @Override
    protected MolIndexEntry getMolIndexEntry(StructureRecord sr, int itemCount) throws UnsupportedEncodingException {
        byte[] markushData = sr.getMarkushData();
        if (!isSearchable(markushData)) {
            LOGGER.warning("Structure with cd_id=" + sr.getId() + " is not searchable and will not be loaded into the cache.");
            // Null means this record gets no cache entry.
            return null;
        }
        int[] fingerPrints = sr.getFingerPrints();
        MutableMolIndexEntry mie = new MutableMolIndexEntry(itemCount);

        mie.setCdId(sr.getId().intValue());
        mie.setFingerprint(Fingerprints.fromIntArray(fingerPrints));
        mie.setFlags(sr.getFlags());

        if (markushData != null) {
            mie.setSearchStructure(markushData);
        }

        // With assertions enabled, more than one descriptor table fails here; at most the first
        // table's data is ever stored.
        assert this.markushDescriptorTables.length < 2;

        // One slot per descriptor table, filled by index from the record; any slot may be null.
        byte[][] markushDescriptorData = new byte[this.markushDescriptorTables.length][];
        for(int i=0;i<this.markushDescriptorTables.length;++i) {
            markushDescriptorData[i] = sr.getMarkushDescriptor(i);
        }

        // When MD data is cached, a null first descriptor is skipped. Otherwise the first
        // descriptor, even a null one, is set whenever there is at least one table.
        if (this.isMdDataCached()) {
            if (this.markushDescriptorTables.length == 1) {
                if (markushDescriptorData[0] != null) {
                    mie.setMdData(markushDescriptorData[0]);
                }
            }
        } else if (markushDescriptorData!=null && markushDescriptorData.length > 0) {
            mie.setMdData(markushDescriptorData[0]);
        }

        if (this.isHashCached()) {
            Integer hash = sr.getHash();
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

        byte[] extraInformation = null;
        if (this.isRowidCached()) {
            extraInformation = ByteArrayConverterUtil.convertToByteArray(sr.getRowid());
        }
        mie.setExtraInformation(extraInformation);

        return mie;
    }

    /**
     * A ServiceConfigurationError is not caught here and passes to the caller; a null parse result
     * counts as not searchable.
     */
    private boolean isSearchable(byte[] markushData) throws ServiceConfigurationError {
        if (markushData==null) {
            return false;
        }
        final CDMarkushHandler markushHandler = this.cdMarkushHandlerCache.getCompatibleHandler(markushData);
        final CDMarkushFromDB cdMarkush = markushHandler.parseData(markushData);
        return (cdMarkush != null) ? cdMarkush.isSearchable() : false;
    }
}
